/*
 * Positive-button handler for the confirm dialog: calls onPositive with the dialog's arguments
 * bundle as userData.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment owner;

    PositiveClickListener(ConfirmDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.listener.onPositive(owner.getArguments());
    }
}
