/*
 * Shows a dialog with a radio group choosing step mode 1 or 2, prefilled from the "currMode"
 * argument. Every change of the checked button reports the new mode to a ModeListener at once, and
 * the Close button adds nothing. The listener is resolved on attach from the stored fragment name,
 * or is the activity itself.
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
import android.widget.RadioGroup;

import app.util.Preconditions;
import co.seqvence.seqvence2.free.R;

public class StepModeDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    public interface ModeListener {
        void onModeSet(int mode);
    }

    private ModeListener listener;
    private RadioGroup modeGroup;

    public static StepModeDialog newInstance(String fragmentName, int currStepMode) {
        Bundle args = new Bundle();

        if (fragmentName != null)
            args.putString(FragmentLookup.KEY_FRAGMENT_NAME, fragmentName);

        args.putInt("currMode", currStepMode);

        StepModeDialog instance = new StepModeDialog();

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Whichever onAttach overload runs first sets the listener, and the guard stops the other
        // from replacing it.
        if (listener == null)
            listener = FragmentLookup.findFragment(this.getActivity(), this.getArguments());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Velocity maps to 1 and offset to 2. There is no null check here, so a listener must have
        // been resolved on attach.
        if (checkedId == R.id.radioVelocity) {
            listener.onModeSet(1);
        } else if (checkedId == R.id.radioOffset) {
            listener.onModeSet(2);
        }
        //else ignore
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_step_mode, null);
        modeGroup = (RadioGroup)(v.findViewById(R.id.groupStepMode));
        // Set before check() below, so the initial check also fires onCheckedChanged and reports
        // the starting mode to the listener.
        modeGroup.setOnCheckedChangeListener(this);

        // A missing argument defaults to 1; any value other than 1 or 2 goes to
        // Preconditions.check(false).
        int initialMode = getArguments().getInt("currMode", 1);
        if (initialMode == 1) {
            modeGroup.check(R.id.radioVelocity);
        } else if (initialMode == 2) {
            modeGroup.check(R.id.radioOffset);
        }
        //else fail
        else {
            Preconditions.check(false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Step mode")
                .setView(v)
                .setPositiveButton("Close", new ModeCancelListener(this));

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null)
            listener = FragmentLookup.findFragment(activity, this.getArguments());
    }
}
