/*
 * Shows an InstrumentSamplePropertiesFragment in placeholderContent on a SimpleCoordinatorActivity
 * base, with the intent extras as its arguments. It uses the framework fragment manager for the
 * android.app.Fragment.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.instrument.InstrumentSamplePropertiesFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityInstrumentSampleProperties extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is skipped on recreation, when the framework restores the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new InstrumentSamplePropertiesFragment();
            fragment.setArguments(getIntent().getExtras());

            getFragmentManager().beginTransaction()
                    .add(R.id.placeholderContent, fragment)
                    .commit();
        }
    }
}
