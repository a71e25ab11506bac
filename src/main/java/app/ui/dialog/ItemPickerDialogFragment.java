/*
 * Shows a tappable list whose entries and optional title come from the arguments bundle. A tap
 * goes through ItemClickListener to the ItemPickerListener resolved on attach, together with the
 * arguments bundle, so extra caller data returns as userData.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class ItemPickerDialogFragment extends DialogFragment {

    ItemPickerListener listener;

    public interface ItemPickerListener {
        void onItemSelected(int index, String name, Bundle userData);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either onAttach overload may resolve the listener first; the null check skips a repeated
        // lookup.
        if (listener == null) {
            listener = (ItemPickerListener) FragmentLookup.findFragment(activity, getArguments());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence[] items = getArguments().getCharSequenceArray("listEntries");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }
        // The same array is given to the click listener, so the tapped index maps back to the
        // shown text.
        builder.setItems(items, new ItemClickListener(this, items));
        return builder.create();
    }

    /**
     * Mutates and keeps the caller's args, which must be non-null; a null title or fragmentName is
     * not stored.
     */
    public static ItemPickerDialogFragment newInstance(String title, String fragmentName, CharSequence[] values, Bundle args){

        if (title != null)
            args.putString("title", title);

        if (fragmentName != null)
            args.putString("fragmentName", fragmentName);

        args.putCharSequenceArray("listEntries", values);

        ItemPickerDialogFragment dlg = new ItemPickerDialogFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (listener == null) {
            listener = (ItemPickerListener) FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }
}
