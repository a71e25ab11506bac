package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_settings.FragmentSettingsTimeSignature;

public class ActivityProjectSettings extends MenuAnchor {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            android.support.v4.app.l fragment = new FragmentSettingsTimeSignature();
            fragment.o(this.getIntent().getExtras());
            android.support.v4.app.F transaction = this.o().a();
            transaction.a(R.id.placeholderContent, fragment, "fragmentProjectProps");
            transaction.a();
        }

    }
}
