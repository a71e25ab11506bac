/*
 * Shows the activity_project_settings2 layout with the toolbar as the action bar, keeps the screen
 * on via flag 128 (FLAG_KEEP_SCREEN_ON), and enables an Up arrow. A press on the Up arrow,
 * android.R.id.home (16908332), is handled as Back, and any other item goes to the superclass.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.seqvence.seqvence2.free.R;

public class ActivityProjectSettings2 extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_project_settings2);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getWindow().addFlags(128);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch(item.getItemId()) {
            case 16908332:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
