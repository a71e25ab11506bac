/*
 * Reloads samples through the AudioEngine's sampleLoader when run, and does nothing if the engine
 * singleton or its loader is still null.
 */
package com.sellavo.seqvence.editors.activities;

import app.context.AudioEngine;

class MainRefreshRunnable implements Runnable {

    final ActivityMain activity;

    MainRefreshRunnable(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (AudioEngine.getInstance() != null && AudioEngine.getInstance().sampleLoader != null)
            AudioEngine.getInstance().sampleLoader.reload();
    }
}
