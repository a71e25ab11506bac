/*
 * Calls host.openNewAppIfDue when run, so the call can be posted or scheduled as a Runnable.
 */
package com.sellavo.seqvence.editors.activities;

class DeferredCallRunnable implements Runnable {

    final MainActivityBase host;

    DeferredCallRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.openNewAppIfDue();
    }
}
