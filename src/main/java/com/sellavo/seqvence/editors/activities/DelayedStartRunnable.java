package com.sellavo.seqvence.editors.activities;

class DelayedStartRunnable implements Runnable {

    final MainActivityBase host;

    DelayedStartRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        // The first-run check: ActivityMain opens the welcome tour once.
        host.onProjectReset();
    }
}
