/*
 * Handles the step-mode dialog's Close button; onClick does nothing, so the click only closes the
 * dialog.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class ModeCancelListener implements DialogInterface.OnClickListener {

    final StepModeDialog owner;

    ModeCancelListener(StepModeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
