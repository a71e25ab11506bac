/*
 * On OK, passes the text field's current contents and the dialog's arguments to the listener,
 * skipping the call when none was resolved.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final TextInputDialogFragment owner;

    OkClickListener(TextInputDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (owner.listener != null){
            owner.listener.onTextConfirmed(owner.textField.getText().toString(), owner.getArguments());
        }
    }
}
