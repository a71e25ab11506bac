/*
 * Negative-button handler for the text input dialog; it runs no code, so the button simply closes
 * the dialog.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final TextInputDialogFragment owner;

    CancelClickListener(TextInputDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
