/*
 * Hosts an ExportFragment and titles the screen from a string template filled with the intent's
 * whatToExport extra.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.ui.export.ExportFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityExportComb extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new ExportFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.placeholderContent, fragment)
                    .commit();
        }

        // The title is set on every creation, recreation included, unlike the fragment add above.
        // getExtras is dereferenced directly, so the launching intent must carry extras.
        setTitle(String.format(getResources().getString(R.string.msg_what_export_template),
                getIntent().getExtras().getString("whatToExport")));
    }
}
