/*
 * Click handler, held by a piano roll fragment, that flips the engine's shared transport between
 * play and stop through SequencerActionHelper.togglePlayback on each click.
 */
package app.editor.base;

import android.view.View;

import app.context.AudioEngine;
import app.transport.TransportBase;

class PlaybackToggleAltListener implements View.OnClickListener {

    final PianoRollFragment owner;

    PlaybackToggleAltListener(PianoRollFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        TransportBase transport = AudioEngine.getInstance().processor;
        SequencerActionHelper.togglePlayback(transport);
    }
}
