/*
 * Hosts a quick directory browser: on first creation it adds a support-library
 * QuickDirBrowserFragment, given this activity's intent extras, to the content placeholder under
 * the tag "fragmenQuickBrowser".
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.browser.QuickDirBrowserFragment;

public class ActivityQuickDirectoryChooser extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; on recreation the fragment manager restores the fragment already
        // present.
        if(savedInstanceState == null && savedInstanceState == null) {
            android.support.v4.app.Fragment fragment = new QuickDirBrowserFragment();
            fragment.setArguments(this.getIntent().getExtras());
            android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.placeholderContent, fragment, "fragmenQuickBrowser");
            transaction.commit();
        }

    }
}
