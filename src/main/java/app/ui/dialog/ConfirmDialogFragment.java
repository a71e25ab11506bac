/*
 * Shows a confirmation with a message and two buttons, all texts read from the arguments bundle.
 * The positive and neutral buttons call the ConfirmListener found on attach. Each passes the
 * arguments bundle back, so any extra entries the caller put there return as userData.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {

    ConfirmListener listener;

    public interface ConfirmListener {
        void onPositive(Bundle userData);

        void onNeutral(Bundle userData);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Whichever onAttach overload runs first resolves the listener through FragmentLookup; the
        // null check stops a second lookup, and a result of the wrong type fails the cast.
        if (listener == null) {
            listener = (ConfirmListener) FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(getArguments().getString("messageText"));
        builder.setPositiveButton(getArguments().getString("btnOkText"), new PositiveClickListener(this));
        builder.setNeutralButton(getArguments().getString("btnCancelText"), new NeutralClickListener(this));
        return builder.create();
    }

    /**
     * Writes into the caller's args, which must be non-null and become the fragment's arguments. A
     * null title or fragmentName is left out, so no title is set.
     */
    public static ConfirmDialogFragment newInstance(String title, String fragmentName, String messageText, String btnOkText, String btnCancelText, Bundle args){

        if (title != null)
            args.putString("title", title);

        if (fragmentName != null)
            args.putString("fragmentName", fragmentName);

        args.putString("messageText", messageText);
        args.putString("btnOkText", btnOkText);
        args.putString("btnCancelText", btnCancelText);

        ConfirmDialogFragment dlg = new ConfirmDialogFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null) {
            listener = (ConfirmListener) FragmentLookup.findFragment(activity, getArguments());
        }
    }
}
