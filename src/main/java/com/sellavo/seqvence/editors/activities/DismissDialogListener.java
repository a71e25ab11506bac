/*
 * Closes the dialog on any button and does nothing else, whichever button was pressed.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.DialogInterface;

/**
 * Closer for dialogs
 */

class DismissDialogListener implements DialogInterface.OnClickListener {

    final MainActivityBase host;

    DismissDialogListener(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
