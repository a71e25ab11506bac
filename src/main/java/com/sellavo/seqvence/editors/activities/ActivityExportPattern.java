/*
 * Hosts a PatternExportFragment in placeholderContent on a PermissionActivity base and passes the
 * intent extras as its arguments.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.ui.export.PatternExportFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityExportPattern extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This runs only on first creation. A recreated activity gets the fragment back from the
        // framework.
        if (savedInstanceState == null) {
            Fragment fragment = new PatternExportFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.placeholderContent, fragment)
                    .commit();
        }

    }
}
