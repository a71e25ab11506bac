/*
 * Single-pane variant that puts a DrumSampleFragment in placeholderContent with the intent extras
 * as its arguments. It has no tabs and no play button.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.editors.fragment_sample_drums.DrumSampleFragment;

public class ActivityDrumSampleProperties_old extends AdToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is skipped after recreation, when the fragment manager restores the fragment.
        if (savedInstanceState == null) {

            Fragment fragment = new DrumSampleFragment();
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.placeholderContent, fragment);
            transaction.commit();
        }
    }
}
