/*
 * Base for the audio screens. On every pause it pauses the shared processor, provided the engine
 * exists.
 */
package com.sellavo.seqvence.editors.activities;

import app.context.AudioEngine;

public abstract class AudioActivityBase extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onPause() {
        super.onPause();
        if (AudioEngine.getInstance() != null)
        {
            AudioEngine.getInstance().processor.pause();
        }
    }
}
