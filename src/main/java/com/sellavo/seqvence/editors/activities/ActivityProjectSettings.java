/*
 * Shows the time-signature settings alone: on first creation it adds a support-library
 * FragmentSettingsTimeSignature, given the intent extras, to the content placeholder under the tag
 * "fragmentProjectProps".
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_settings.FragmentSettingsTimeSignature;

public class ActivityProjectSettings extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state already brings the fragment back, so it is added only on a fresh start.
        if(savedInstanceState == null) {
            android.support.v4.app.Fragment fragment = new FragmentSettingsTimeSignature();
            fragment.setArguments(this.getIntent().getExtras());
            android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.placeholderContent, fragment, "fragmentProjectProps");
            transaction.commit();
        }

    }
}
