/*
 * Base for screens using the simple coordinator layout. It installs the toolbar as the action bar,
 * keeps the screen on while the activity is shown and enables the Up arrow. Up is handled as Back,
 * and other menu items go to the superclass.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import co.seqvence.seqvence2.free.R;

public class SimpleCoordinatorActivity extends AudioActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Calling super first keeps the processor pausing from AudioActivityBase.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinator_simple);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // keep the screen on while we are here
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true, so Up counts as consumed. Only the default branch takes the superclass
        // result.
        boolean res = true;
        // Handle item selection
        switch (item.getItemId())
        {

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
