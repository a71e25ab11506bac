/*
 * Screen that shows a KitBrowserFragment in placeholderContent with the intent extras as its
 * arguments. It goes through the framework fragment manager because the fragment is an
 * android.app.Fragment.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;

import app.browser.fragments.KitBrowserFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityBrowserKits extends AdToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is skipped after recreation, when the fragment is restored. The tag allows a later
        // findFragmentByTag lookup.
        if (savedInstanceState == null) {
            if (savedInstanceState == null) {

                Fragment fragment = new KitBrowserFragment();
                fragment.setArguments(getIntent().getExtras());

                getFragmentManager().beginTransaction()
                        .add(R.id.placeholderContent, fragment, "fragmentBrowserPresetsKits")
                        .commit();
            }
        }
    }
}
