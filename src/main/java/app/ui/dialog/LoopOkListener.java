/*
 * On OK, reads the checked mode and both range fields at click time and reports them, but only
 * when a listener was resolved.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class LoopOkListener implements DialogInterface.OnClickListener {
    final LoopDialogFragment owner;

    LoopOkListener(LoopDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (owner.listener != null){
            owner.listener.onLoopChanged(owner.radioIdToMode(owner.modeGroup.getCheckedRadioButtonId()), owner.fromField.getCurrVal(), owner.toField.getCurrVal());
        }
    }
}
