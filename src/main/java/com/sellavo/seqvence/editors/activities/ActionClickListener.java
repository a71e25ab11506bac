/*
 * Toggles the sequencer between playing and stopped on a click by passing the AudioEngine
 * singleton's processor to SequencerActionHelper.togglePlayback.
 */
package com.sellavo.seqvence.editors.activities;

import android.view.View;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

class ActionClickListener implements View.OnClickListener {

    final MainActivityBase host;

    ActionClickListener(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
    }
}
