package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.browser.QuickDirBrowserFragment;

public class ActivityQuickDirectoryChooser extends MenuAnchor {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null && savedInstanceState == null) {
            android.support.v4.app.l fragment = new QuickDirBrowserFragment();
            fragment.o(this.getIntent().getExtras());
            android.support.v4.app.F transaction = this.o().a();
            transaction.a(R.id.placeholderContent, fragment, "fragmenQuickBrowser");
            transaction.a();
        }

    }
}
