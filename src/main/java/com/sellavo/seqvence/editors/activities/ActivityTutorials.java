/*
 * Hosts the tutorial list fragment and passes this activity's intent extras to it as arguments.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import app.ui.tutorials.TutorialListFragment;

public class ActivityTutorials extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            if(savedInstanceState == null)
            {
                android.support.v4.app.Fragment frag = new TutorialListFragment();
                frag.setArguments(getIntent().getExtras());
                android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.placeholderContent,frag,"fragmentVideoTutorials");
                transaction.commit();
            }
        }
    }

}
