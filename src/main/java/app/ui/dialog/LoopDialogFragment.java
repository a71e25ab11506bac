/*
 * Edits a loop's mode and its from/to range. Radio buttons pick the mode and show the range panel
 * only for manual mode. Two increment fields hold the range, and onValueChange pushes the other
 * field so from stays below to. Starting values and bounds come from the arguments bundle set by
 * newInstance. On OK, LoopOkListener reads the checked button and both fields and passes them to
 * the LoopListener resolved on attach.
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
import android.view.ViewGroup;
import android.widget.RadioGroup;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.ViewIncrementText;

public class LoopDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener, ViewIncrementText.ValueChangeListener {

    LoopListener listener;
    RadioGroup modeGroup;
    ViewIncrementText fromField;
    ViewIncrementText toField;
    private int minValue;
    private int maxValue;
    private ViewGroup loopPanel;

    public interface LoopListener {
        void onLoopChanged(int mode, int from, int to);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either onAttach overload may run first; the null check avoids a second FragmentLookup
        // call.
        if (listener == null) {
            listener = (LoopListener) FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateLoopPanelVisibility();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_loop_properties, null);

        // loopPanel must be set before check below, since the change callback updates its
        // visibility.
        loopPanel = (ViewGroup) v.findViewById(R.id.loopPanel);
        minValue = getArguments().getInt("loopMinValue");
        maxValue = getArguments().getInt("loopMaxValue");

        modeGroup = (RadioGroup) v.findViewById(R.id.groupLoopMode);
        modeGroup.setOnCheckedChangeListener(this);
        int modeSelectorId = modeToRadioId(getArguments().getInt("curLoopMode"));

        modeGroup.check(modeSelectorId);

        fromField = (ViewIncrementText) v.findViewById(R.id.incrementFrom);
        fromField.setListener(this);
        fromField.setCurrVal(getArguments().getInt("loopFrom"));
        // From stops one below the maximum and to starts one above the minimum, leaving room for a
        // range of at least one: min 0 and max 16 give from 0 to 15 and to 1 to 16.
        fromField.setMin(minValue);
        fromField.setMax(maxValue -1);

        toField = (ViewIncrementText) v.findViewById(R.id.incrementTo);
        toField.setListener(this);
        toField.setCurrVal(getArguments().getInt("loopTo"));
        toField.setMin(minValue+1);
        toField.setMax(maxValue);

        // Also sets the panel's visibility when check raised no change callback.
        updateLoopPanelVisibility();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Loop settings")
                .setView(v)
                .setPositiveButton("Ok", new LoopOkListener(this))
            .setNegativeButton("Cancel", new LoopCancelListener(this));
        return builder.create();
    }

    /**
     * Unlike the other dialogs' factories, it builds its own fresh Bundle, so no caller data
     * travels with it.
     */
    public static LoopDialogFragment newInstance(String fragmentName, int curLoopMode, int from, int to, int loopMinValue, int loopMaxValue){

        Bundle args = new Bundle();

        if (fragmentName != null)
            args.putString("fragmentName", fragmentName);

        args.putInt("curLoopMode", curLoopMode);
        args.putInt("loopFrom", from);
        args.putInt("loopTo", to);
        args.putInt("loopMinValue", loopMinValue);
        args.putInt("loopMaxValue", loopMaxValue);

        LoopDialogFragment dlg = new LoopDialogFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null) {
            listener = (LoopListener) FragmentLookup.findFragment(activity, getArguments());
        }
    }

    @Override
    public void onValueChange(ViewIncrementText view, int newValue) {
        if (view == fromField){
            int toVal = toField.getCurrVal();
            // Pushes to one past from: with to at 8, moving from to 8 sets to 9. The mirror case
            // below moves from to one before to.
            if (newValue >= toVal){
                toField.setCurrVal(newValue+1);
            }
        } else if (view == toField) {
            int fromVal = fromField.getCurrVal();
            if (newValue <= fromVal){
                fromField.setCurrVal(newValue-1);
            }
        }
    }

    private void updateLoopPanelVisibility() {
        boolean visible;
        switch (modeGroup.getCheckedRadioButtonId()){
            case R.id.radioLoopManual:
                visible = true;
                break;
            default:
                visible = false;
        }
        // INVISIBLE keeps the panel's layout space, so hiding it does not change the dialog's
        // size.
        if (visible){
            loopPanel.setVisibility(View.VISIBLE);
        } else {
            loopPanel.setVisibility(View.INVISIBLE);
        }
    }

    // loop modes: 3 = manual, 4 = automatic, 5 = no loop
    private int modeToRadioId(int mode) {
        int res;
        switch (mode){
            case 3:
                res = R.id.radioLoopManual;
                break;
            case 4:
                res = R.id.radioLoopAutomatic;
                break;
            case 5:
                res = R.id.radioNoLoop;
                break;
            default:
                // An unknown mode maps to -1, which makes check clear the selection and so hides
                // the range panel.
                res = -1;
        }
        return res;
    }

    /**
     * Inverse of modeToRadioId, used by LoopOkListener; when no button is checked the group
     * reports -1, which yields -1.
     */
    final int radioIdToMode(int checkedRadioButtonId) {
        int res;
        switch (checkedRadioButtonId){
            case R.id.radioLoopManual:
                res = 3;
                break;
            case R.id.radioLoopAutomatic:
                res = 4;
                break;
            case R.id.radioNoLoop:
                res = 5;
                break;
            default:
                res = -1;
        }
        return res;
    }
}
