/*
 * A click listener for the drum sample screen that starts or stops playback on the shared
 * processor. It keeps a reference to that activity.
 */
package com.sellavo.seqvence.editors.activities;

import android.view.View;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

class DrumSampleClickListener implements View.OnClickListener {

        final ActivityDrumSampleProperties activity;

        DrumSampleClickListener(ActivityDrumSampleProperties activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Every click toggles playback. The stored activity is not used.
            SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
        }
    }
