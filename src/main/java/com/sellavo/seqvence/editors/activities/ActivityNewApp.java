/*
 * Shows the upgrade screen: the Go button gets GoButtonClickListener and the close button gets
 * FinishClickListener, both bound to this activity. For pro users the textForPro message is shown
 * and the spacer hidden. For free users it is the other way round. Each view is looked up with a
 * null check, so a layout may leave any of them out.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

public class ActivityNewApp extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_new_app);
        Button btnGo = (Button)this.findViewById(R.id.btnGo);
        if(btnGo != null) {
            btnGo.setOnClickListener(new GoButtonClickListener(this));
        }

        ImageButton btnClose = (ImageButton)this.findViewById(R.id.btnClose);
        if(btnClose != null) {
            btnClose.setOnClickListener(new FinishClickListener(this));
        }

        TextView textForPro = (TextView)this.findViewById(R.id.textForPro);
        if(textForPro != null) {
            if(AudioEngine.getInstance().mixerBoard.isPro()) {
                textForPro.setVisibility(View.VISIBLE);
            } else {
                textForPro.setVisibility(View.GONE);
            }
        }

        View viewSpacer = this.findViewById(R.id.viewSpacer);
        if(viewSpacer != null) {
            if(AudioEngine.getInstance().mixerBoard.isPro()) {
                viewSpacer.setVisibility(View.GONE);
            } else {
                viewSpacer.setVisibility(View.VISIBLE);
            }
        }

    }
}
