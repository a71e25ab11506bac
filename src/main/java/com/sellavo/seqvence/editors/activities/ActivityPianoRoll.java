/*
 * Hosts the piano roll editor: on first creation it adds a PianoRollFragment, given this
 * activity's intent extras, to the content placeholder using the framework fragment manager.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.editor.base.PianoRollFragment;

import co.seqvence.seqvence2.free.R;

public class ActivityPianoRoll extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the existing fragment, so adding only
        // when there is no saved state avoids a duplicate.
        if(savedInstanceState == null) {
            Fragment fragment = new PianoRollFragment();
            fragment.setArguments(this.getIntent().getExtras());
            this.getFragmentManager().beginTransaction().add(R.id.placeholderContent, fragment, "fragmentPianoRoll").commit();
        }

    }
}
