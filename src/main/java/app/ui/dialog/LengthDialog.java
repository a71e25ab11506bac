/*
 * Shows a dialog for picking a pattern length with an increment control, prefilled from the
 * "currentLength" argument. Apply sends the control's value to a LengthListener, and Cancel sends
 * nothing. newInstance builds the arguments. The listener is resolved on attach from the stored
 * fragment name, or is the activity when no name is stored.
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

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.ViewIncrementText;

public class LengthDialog extends DialogFragment {

    public interface LengthListener {
        void onLengthSet(int length);
    }

    LengthListener listener;
    ViewIncrementText lengthInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads may run, and the null guard keeps whichever result came first.
        // The resolved object must implement LengthListener, because the generic result is cast
        // when it is assigned.
        if (listener == null)
            listener = FragmentLookup.findFragment(this.getActivity(), this.getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_sequence_length, null);

        lengthInput = (ViewIncrementText)v.findViewById(R.id.incrementText);
        // Falls back to 1 when no length was passed.
        lengthInput.setCurrVal(getArguments().getInt("currentLength", 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Pattern length")
                .setView(v)
                .setPositiveButton("Apply", new LengthApplyListener(this))
                .setNegativeButton("Cancel", new LengthCancelListener(this));

        return builder.create();
    }

    public static LengthDialog newInstance(String fragmentName, int currLength) {
        Bundle args = new Bundle();

        // Without a name, findFragment later returns the activity.
        if (fragmentName != null)
            args.putString(FragmentLookup.KEY_FRAGMENT_NAME, fragmentName);

        args.putInt("currentLength", currLength);

        LengthDialog instance = new LengthDialog();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (listener == null)
            listener = FragmentLookup.findFragment(activity, this.getArguments());
    }
}
