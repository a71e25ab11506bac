package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.F;
import android.support.v4.app.l;

import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.editors.fragment_automation.AutomationClipsFragment;

public class ActivityAutomationClips extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; on recreation the fragment comes back with the saved state, and
        // adding it again would create a second copy.
        if (savedInstanceState == null) {
            if (savedInstanceState == null) {

                l fragment = new AutomationClipsFragment();
                fragment.o(getIntent().getExtras());

                F transaction = o().a();
                transaction.a(R.id.placeholderContent, fragment, "fragmentAutomationClips");
                transaction.a();
            }
        }
    }
}
