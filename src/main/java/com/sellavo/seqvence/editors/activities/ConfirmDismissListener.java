package com.sellavo.seqvence.editors.activities;

import android.content.DialogInterface;

/**
 * Dialog listener that dismisses the dialog and creates a new project
 */

class ConfirmDismissListener implements DialogInterface.OnClickListener {

    final MainActivityBase host;

    ConfirmDismissListener(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before the new project is created.
        dialog.dismiss();
        host.createProject(MainActivityBase.emptyProjectPath);
        host.reloadOrDefer();
    }
}
