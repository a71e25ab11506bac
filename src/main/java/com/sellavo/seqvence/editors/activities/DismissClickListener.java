/*
 * A dialog listener that dismisses the dialog on any button. It holds its owning setup task.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

  final MainActivityBase.LibrarySetupTask owner;

  DismissClickListener(MainActivityBase.LibrarySetupTask owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The which argument is not read, so every button gives the same result.
    dialog.dismiss();
  }
}
