/*
 * Shows the long msg_congrat_pro snackbar on the activity's main_content view when run, and does
 * nothing when that view cannot be found.
 */
package com.sellavo.seqvence.editors.activities;

import android.support.design.widget.Snackbar;
import android.view.View;

import co.seqvence.seqvence2.free.R;

class CongratsSnackbarRunnable implements Runnable {

    final ActivityMain activity;

    CongratsSnackbarRunnable(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final View view = activity.findViewById(R.id.main_content);
        if (view != null) {
            Snackbar.make(view, R.string.msg_congrat_pro, Snackbar.LENGTH_LONG).show();
        }
    }
}
