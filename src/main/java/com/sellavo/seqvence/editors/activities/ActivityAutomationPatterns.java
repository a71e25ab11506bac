/*
 * Screen that places an AutomationPatternsFragment in the placeholderContent container and passes
 * the launching intent's extras to it as arguments.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.editors.fragment_automation.AutomationPatternsFragment;

public class ActivityAutomationPatterns extends AdToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is skipped on recreation, because the fragment manager has already restored the
        // fragment.
        if (savedInstanceState == null) {
            if (savedInstanceState == null) {

                Fragment fragment = new AutomationPatternsFragment();
                fragment.setArguments(getIntent().getExtras());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The tag lets other code look the fragment up later with findFragmentByTag.
                transaction.add(R.id.placeholderContent, fragment, "fragmentAutomationPatterns");
                transaction.commit();
            }
        }
    }

}
