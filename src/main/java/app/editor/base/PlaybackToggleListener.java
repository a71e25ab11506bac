/*
 * Drum sequencer counterpart of the piano roll toggle: each click flips the engine's shared
 * transport through SequencerActionHelper.togglePlayback.
 */
package app.editor.base;

import android.view.View;

import app.context.AudioEngine;
import app.transport.TransportBase;

class PlaybackToggleListener implements View.OnClickListener {

    final DrumSeqFragment owner;

    PlaybackToggleListener(DrumSeqFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        TransportBase transport = AudioEngine.getInstance().processor;
        SequencerActionHelper.togglePlayback(transport);
    }
}
