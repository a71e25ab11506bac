/*
 * Hosts the simple pattern sequencer: on first creation it adds a PatternSeqFragment, given the
 * intent extras, to the content placeholder through the framework fragment manager under the tag
 * "fragmentSequencerSimple".
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_seq_simple1.PatternSeqFragment;

public class ActivitySequencerSimple extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, since the fragment manager re-adds the existing
        // fragment.
        if(savedInstanceState == null) {
            Fragment fragment = new PatternSeqFragment();
            fragment.setArguments(this.getIntent().getExtras());
            this.getFragmentManager().beginTransaction().add(R.id.placeholderContent, fragment, "fragmentSequencerSimple").commit();
        }

    }
}
