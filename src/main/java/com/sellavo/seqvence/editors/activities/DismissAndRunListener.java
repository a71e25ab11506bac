/*
 * Dismisses the dialog and only then calls host.onProjectReset, so the reset runs with the dialog
 * already closed.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.DialogInterface;

class DismissAndRunListener implements DialogInterface.OnClickListener {

    final MainActivityBase host;

    DismissAndRunListener(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        host.onProjectReset();
    }
}
