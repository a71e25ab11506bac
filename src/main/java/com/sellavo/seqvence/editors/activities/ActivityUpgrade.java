/*
 * Shows the upgrade fragment and passes the intent extras to it. This uses the framework fragment
 * manager, not the support one.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import app.ui.upgrade.UpgradeFragment;

public class ActivityUpgrade extends ToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment is restored by the manager, so it is added only when there is
        // no saved state.
        if (savedInstanceState == null)
        {
            Fragment frag = new UpgradeFragment();
            frag.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.placeholderContent,frag).commit();
        }

    }


}
