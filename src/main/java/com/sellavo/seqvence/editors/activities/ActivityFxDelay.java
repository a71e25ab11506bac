/*
 * Shows the delay effect editor, a DelayFragment given the intent extras, on a
 * SimpleCoordinatorActivity base under the tag fragmentFxDelay.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import app.mixer.strip.DelayFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityFxDelay extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The guard makes recreation reuse the restored fragment instead of adding a duplicate.
        if (savedInstanceState == null) {

            Fragment fragment = new DelayFragment();
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.placeholderContent, fragment, "fragmentFxDelay");
            transaction.commit();
        }
    }
}
