package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.app.F;
import android.support.v4.app.l;

import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.editors.fragment_sample_drums.DrumSampleFragment;

public class ActivityDrumSampleProperties_old extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; a recreated activity gets its fragment back, so adding here again
        // would duplicate it.
        if (savedInstanceState == null) {

            l fragment = new DrumSampleFragment();
            fragment.o(getIntent().getExtras());

            F transaction = o().a();
            transaction.a(R.id.placeholderContent, fragment);
            transaction.a();
        }
    }
}
