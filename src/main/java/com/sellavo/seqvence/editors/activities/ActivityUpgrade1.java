/*
 * Shows the payment choice screen. It finishes with RESULT_OK and a "paymentTupe" extra of
 * "subscription" or "onetime", or with RESULT_CANCELED and no data.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.seqvence.seqvence2.free.R;

public class ActivityUpgrade1 extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    // main payment screens


    @Override
    public void onClick(View v)
    {

        // All three buttons share this listener, and the view id decides the result. A click on
        // any other view leaves the activity open.
        if(v.getId() == R.id.btnYesSub)
        {

            Intent data = new Intent();
            data.putExtra("paymentTupe","subscription");
            setResult(RESULT_OK,data);
            finish();
        }
        else if(v.getId() == R.id.btnYesOne)
        {

            Intent data = new Intent();
            data.putExtra("paymentTupe","onetime");
            setResult(RESULT_OK,data);
            finish();
        }
        else if(v.getId() == R.id.btnCancel)
        {
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_upgrade_onetime_only);

        // Each button is wired only if the layout contains it.
        Button btnSub = (Button) findViewById(R.id.btnYesSub);
        if (btnSub != null)
            btnSub.setOnClickListener(this);

        btnSub = (Button) findViewById(R.id.btnYesOne);
        if (btnSub != null)
            btnSub.setOnClickListener(this);

        btnSub = (Button) findViewById(R.id.btnCancel);
        if (btnSub != null)
            btnSub.setOnClickListener(this);
    }


}
