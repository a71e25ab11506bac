/*
 * Handles Cancel in a LengthDialog; onClick does nothing, so the dialog closes without telling the
 * listener.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class LengthCancelListener implements DialogInterface.OnClickListener {

    final LengthDialog owner;

    LengthCancelListener(LengthDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //cancelled
    }

}
