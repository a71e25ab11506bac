/*
 * Handles Apply in a LengthDialog by passing the increment control's value, read at click time, to
 * the dialog's listener when one exists.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class LengthApplyListener implements DialogInterface.OnClickListener {
    final LengthDialog owner;

    LengthApplyListener(LengthDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.listener != null)
            owner.listener.onLengthSet(owner.lengthInput.getCurrVal());
    }

}
