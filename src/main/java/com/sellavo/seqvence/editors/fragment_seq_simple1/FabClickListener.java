/*
 * When the floating action button is tapped, this starts or stops playback on the engine's
 * processor through SequencerActionHelper.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.view.View;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

class FabClickListener  implements View.OnClickListener {
    final PatternSeqFragment host;

    FabClickListener(PatternSeqFragment fragment) {
        host = fragment;
    }

    @Override
    public void onClick(View view) {
        SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
    }
}
