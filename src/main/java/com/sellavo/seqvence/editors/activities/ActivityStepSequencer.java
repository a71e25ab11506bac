/*
 * Hosts the step sequencer: on first creation it adds a DrumSeqFragment, given the intent extras,
 * to the content placeholder through the framework fragment manager under the tag
 * "fragmentStepSequencer".
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.editor.base.DrumSeqFragment;

import co.seqvence.seqvence2.free.R;

public class ActivityStepSequencer extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            Fragment fragment = new DrumSeqFragment();
            fragment.setArguments(this.getIntent().getExtras());
            this.getFragmentManager().beginTransaction().add(R.id.placeholderContent, fragment, "fragmentStepSequencer").commit();
        }

    }
}
