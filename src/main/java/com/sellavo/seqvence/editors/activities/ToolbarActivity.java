/*
 * A toolbar screen built on the simple coordinator layout. It enables Up again after the parent's
 * setup and treats Up as Back.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.view.MenuItem;

public class ToolbarActivity extends SimpleCoordinatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The parent already enables Up, so this call repeats that setting.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = true;
        // Handle item selection
        switch (item.getItemId())
        {

            // Up is consumed here, and the parent never sees it.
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
