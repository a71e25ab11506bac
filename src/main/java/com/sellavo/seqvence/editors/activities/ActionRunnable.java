/*
 * Runnable that, when run, calls requestStoragePermissions on the activity it was built with.
 */
package com.sellavo.seqvence.editors.activities;

class ActionRunnable implements Runnable {

    final MainActivityBase ma;

    ActionRunnable(MainActivityBase ma) {
        this.ma = ma;
    }

    @Override
    public void run() {
        ma.requestStoragePermissions();
    }
}
