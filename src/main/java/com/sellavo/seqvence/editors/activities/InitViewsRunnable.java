/*
 * Hides the host's video view, then refreshes its navigation, in that order, when run.
 */
package com.sellavo.seqvence.editors.activities;

class InitViewsRunnable implements Runnable {

    final MainActivityBase host;

    InitViewsRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.hideVideoView();
        host.refreshNavigation();
    }
}
