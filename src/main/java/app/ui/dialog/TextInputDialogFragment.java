/*
 * Asks for a piece of text in an inflated layout, prefilled and titled from the arguments bundle.
 * OkClickListener reads the text field kept here and hands it, with the arguments bundle, to the
 * TextInputListener resolved on attach; Cancel reports nothing.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import co.seqvence.seqvence2.free.R;

public class TextInputDialogFragment extends DialogFragment {

    TextInputListener listener;
    /**
     * Kept so the OK handler reads the text when the button is pressed, not when the dialog is
     * built.
     */
    EditText textField;

    public interface TextInputListener {
        void onTextConfirmed(String text, Bundle userData);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Either onAttach overload may resolve the listener first; the null check prevents a
        // repeated lookup.
        if (listener == null) {
            listener = (TextInputListener) FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_enter_text, null);
        textField = (EditText) v.findViewById(R.id.editKitName);

        String startText = getArguments().getString("initialText");
        // Without an initialText, the field keeps whatever the layout defines.
        if (startText != null){
            textField.setText(startText);
        }

        String title = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setView(v)
                .setPositiveButton("Ok", new OkClickListener(this))
                .setNegativeButton("Cancel", new CancelClickListener(this));
        return builder.create();
    }

    /**
     * Stores only non-null values into the caller's args, which must be non-null; those args, with
     * any extra entries, come back as userData.
     */
    public static TextInputDialogFragment newInstance(String title, String fragmentName, String initialText, Bundle args){

        if (title != null)
            args.putString("title", title);

        if (fragmentName != null)
            args.putString("fragmentName", fragmentName);

        if (initialText != null)
            args.putString("initialText", initialText);

        TextInputDialogFragment dlg = new TextInputDialogFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null) {
            listener = (TextInputListener) FragmentLookup.findFragment(activity, getArguments());
        }
    }
}
