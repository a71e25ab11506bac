/*
 * Handles clicks on the reverb screen's floating button by toggling playback of the shared audio
 * engine's processor through the sequencer action helper.
 */
package app.mixer.strip;

import android.view.View;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

/**
 * Reverb fab click handler
 */

class ReverbFabListener implements View.OnClickListener {
    private final ReverbFragment fragment;

    ReverbFabListener(ReverbFragment reverbFragment) {
        fragment = reverbFragment;
    }

    @Override
    public void onClick(View view) {
        SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
    }
}
