package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.F;
import android.support.v4.app.l;

import app.mixer.strip.ReverbFragment;
import co.seqvence.seqvence2.free.R;

public class ActivityFxReverb extends EffectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; on recreation the tagged fragment is restored, and adding it
        // again would duplicate it.
        if (savedInstanceState == null) {

            l fragment = new ReverbFragment();
            fragment.o(getIntent().getExtras());

            F transaction = o().a();
            transaction.a(R.id.placeholderContent, fragment, "fragmentFxReverb");
            transaction.a();
        }
    }

}
