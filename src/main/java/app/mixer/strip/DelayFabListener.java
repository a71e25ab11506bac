/*
 * Handles clicks on the delay screen's floating button by toggling playback of the shared audio
 * engine's processor through the sequencer action helper.
 */
package app.mixer.strip;

import android.view.View;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

/**
 * Delay fab listener class
 */

class DelayFabListener implements View.OnClickListener {

    private final DelayFragment fragment;

    DelayFabListener(DelayFragment delayFragment) {
        fragment = delayFragment;
    }

    @Override
    public void onClick(View view) {
        SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
    }
}
