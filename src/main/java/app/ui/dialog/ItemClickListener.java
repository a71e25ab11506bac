/*
 * Forwards a tapped list row to the picker's listener, with its index, its text from the same
 * array and the picker's arguments.
 */
package app.ui.dialog;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {
    final ItemPickerDialogFragment owner;
    final CharSequence[] items;

    ItemClickListener(ItemPickerDialogFragment owner, CharSequence[] items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.listener.onItemSelected(which, items[which].toString(), owner.getArguments());
    }
}
