/*
 * Closes the dialog on any button and takes no other action, so it suits alerts that only need
 * acknowledging.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.DialogInterface;

/**
 * Dialog listener that only dismisses the dialog
 */

class DismissAlertListener implements DialogInterface.OnClickListener {

    final MainActivityBase host;

    DismissAlertListener(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
