/*
 * Neutral-button handler for the confirm dialog: calls onNeutral with the dialog's arguments
 * bundle as userData.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment owner;

    NeutralClickListener(ConfirmDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.listener.onNeutral(owner.getArguments());
    }
}
