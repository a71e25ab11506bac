/*
 * On a tap, opens the store listing for this app's own package through a market: URI view intent,
 * then finishes the activity it was built with.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page and closes the given activity.
 */
class GoButtonClickListener implements View.OnClickListener {

    final ActivityNewApp activity;

    GoButtonClickListener(ActivityNewApp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
        activity.finish();
    }
}
