/*
 * Shows help through a HelpFragment and lets Back walk through the web view's page history before
 * leaving the screen.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.webkit.WebView;

import app.help.HelpFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityHelp extends AdToolbarActivity {

    /**
     * The view is looked up in onStart, not onCreate. It is null when no view with that id is in
     * the hierarchy, which onBackPressed allows for.
     */
    WebView webView;

    @Override
    public void onBackPressed() {

        WebView webView = this.webView;

        // With no history left, or no web view, Back falls through to the normal Activity
        // behaviour.
        if (webView != null && webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new HelpFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.placeholderContent, fragment)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView = findViewById(R.id.webViewHelp);
    }

}
