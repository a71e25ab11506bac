/*
 * Negative-button handler for the loop dialog; it does nothing, so the dialog closes without
 * reporting changes.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class LoopCancelListener implements DialogInterface.OnClickListener {
    final LoopDialogFragment owner;

    LoopCancelListener(LoopDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
