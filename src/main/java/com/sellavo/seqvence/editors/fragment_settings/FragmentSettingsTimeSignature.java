/*
 * Lets the user pick a time signature (numerator, denominator, subdivision) with three number
 * pickers, or from a list of presets in a picker dialog. Each picker's value is an index into a
 * fixed table of allowed values. The pickers start from the engine config's grid, or from values
 * saved in the instance state. The apply button is visible only while the picked signature differs
 * from the grid. Applying asks for confirmation, then returns the three values to the hosting
 * activity as an OK result and finishes it, without writing the config here.
 */
package com.sellavo.seqvence.editors.fragment_settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import app.config.Sequence;
import app.context.AudioEngine;
import app.config.AppConfig;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.ItemPickerDialogFragment;
import co.seqvence.seqvence2.free.R;

public class FragmentSettingsTimeSignature extends Fragment implements
        View.OnClickListener,
        ItemPickerDialogFragment.ItemPickerListener,
        NumberPicker.OnValueChangeListener,
        ConfirmDialogFragment.ConfirmListener {
    public FragmentSettingsTimeSignature () {}

    /**
     * Picker values are indexes into these tables: currentSignature maps index to value and
     * setSignature maps value to index.
     */
    private final int[] numeratorValues = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private final int[] denominatorValues = { 4, 8 };
    private final int[] subdivisionValues = { 2, 3, 4 };

    private NumberPicker numeratorPicker;
    private NumberPicker denominatorPicker;
    private NumberPicker subdivisionPicker;

    /**
     * Presets for the common-signatures dialog. The dialog's selected index is used directly as an
     * index here, so this order has to line up with the common_signatures string array.
     */
    private AppConfig[] signatures;
    private Sequence signatureHolder;

    /**
     * Linear search that returns -1 when the value is absent; for example, 8 in denominatorValues
     * gives 1 and 2 gives -1.
     */
    private int indexOf(int[] values, int what) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == what) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Six presets; onItemSelected ignores any selection past index 5.
     */
    private void initSignatures() {
        signatures = new AppConfig[6];
        signatures[0] = new AppConfig(4, 4, 4);
        signatures[1] = new AppConfig(4, 4, 3);
        signatures[2] = new AppConfig(3, 4, 4);
        signatures[3] = new AppConfig(6, 8, 2);
        signatures[4] = new AppConfig(7, 8, 2);
        signatures[5] = new AppConfig(9, 8, 2);
    }

    /**
     * Maps picker indexes to real values; for example, indexes 4, 1 and 0 give 6/8 with
     * subdivision 2.
     */
    private AppConfig currentSignature() {
        int numerator = numeratorPicker.getValue();
        int denominator = denominatorPicker.getValue();
        int subdivision = subdivisionPicker.getValue();

        int num = numeratorValues[numerator];
        int denom = denominatorValues[denominator];
        int subdiv = subdivisionValues[subdivision];

        return new AppConfig(num, denom, subdiv);
    }

    private void updateApplyButton() {
        AppConfig signature = currentSignature();
        // Compares against the grid held by the engine config, using AppConfig.equals.
        boolean inequal = !signature.equals(signatureHolder.getGrid());
        int vis = inequal? View.VISIBLE : View.INVISIBLE;
        View v = getView();
        // getView is null before the view exists or after it is destroyed; the visibility is then
        // left untouched.
        if (v != null) {
            Button apply = (Button) v.findViewById(R.id.btnApply);
            if (apply != null) {
                apply.setVisibility(vis);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // setSignature in onCreateView doesn't fire onValueChange, so visibility is recomputed here for
        // restored, unapplied values.
        updateApplyButton();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // save slider values
        AppConfig sig = currentSignature();
        bundle.putInt("num", sig.numerator);
        bundle.putInt("denom", sig.denominator);
        bundle.putInt("subdiv", sig.subdivision);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCommonSignatures) {
            String[] items = getResources().getStringArray(R.array.common_signatures);
            Bundle d = new Bundle();
            // The "what" value routes the dialog's answer to the matching branch in
            // onItemSelected.
            d.putString("what", "chooseCommonSignature");
            ItemPickerDialogFragment.newInstance(
                    "Common Signatures", getTag(), items, d)
                    .show(getActivity().getFragmentManager(), "dlgChooseSignature");

        } else if (view.getId() == R.id.btnApply) {
            Bundle d = new Bundle();
            // Applying resets the project, so it goes through a confirmation; onPositive acts only
            // on this "what" value.
            d.putString("what", "confirmTimeSignature");
            ConfirmDialogFragment.newInstance(null,
                    getTag(),
                    "Project will reset.",
                    "Continue",
                    "Cancel",
                    d).show(getActivity().getFragmentManager(), "dialogConfirm");
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        updateApplyButton();
    }

    /**
     * Changes the pickers only when all three values appear in the tables. For example, 4/2 is
     * ignored because 2 is not an allowed denominator, and the pickers keep their previous
     * indexes.
     */
    private void setSignature(int num, int denom, int subdiv) {
        int inum = indexOf(numeratorValues, num);
        int idenom = indexOf(denominatorValues, denom);
        int isubdiv = indexOf(subdivisionValues, subdiv);
        if (inum != -1 && idenom != -1 && isubdiv != -1) {
            numeratorPicker.setValue(inum);
            denominatorPicker.setValue(idenom);
            subdivisionPicker.setValue(isubdiv);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The presets are rebuilt on each view creation, before any dialog result can index them.
        initSignatures();
        View view = inflater.inflate(R.layout.fragment_settings_signature, container, false);

        view.findViewById(R.id.btnCommonSignatures).setOnClickListener(this);
        numeratorPicker = (NumberPicker) view.findViewById(R.id.pickerNumerator);
        denominatorPicker = (NumberPicker) view.findViewById(R.id.pickerDenominator);
        subdivisionPicker = (NumberPicker) view.findViewById(R.id.pickerSubdivision);

        numeratorPicker.setOnValueChangedListener(this);
        denominatorPicker.setOnValueChangedListener(this);
        subdivisionPicker.setOnValueChangedListener(this);

        // assign values
        String[] numVals = new String[numeratorValues.length];
        for (int i = 0; i < numeratorValues.length; ++i) {
            numVals[i] = String.valueOf(numeratorValues[i]);
        }
        // The minimum stays at NumberPicker's default of 0, so indexes 0..length-1 each match one
        // displayed string.
        numeratorPicker.setMaxValue(numeratorValues.length - 1);
        numeratorPicker.setDisplayedValues(numVals);

        String[] denomVals = new String[denominatorValues.length];
        for (int i = 0; i < denominatorValues.length; ++i) {
            denomVals[i] = String.valueOf(denominatorValues[i]);
        }
        denominatorPicker.setMaxValue(denominatorValues.length - 1);
        denominatorPicker.setDisplayedValues(denomVals);

        String[] divVals = new String[subdivisionValues.length];
        for (int i = 0; i < subdivisionValues.length; ++i) {
            divVals[i] = String.valueOf(subdivisionValues[i]);
        }
        subdivisionPicker.setMaxValue(subdivisionValues.length - 1);
        subdivisionPicker.setDisplayedValues(divVals);

        Button apply = (Button) view.findViewById(R.id.btnApply);
        if (apply != null) {
            apply.setOnClickListener(this);
        }

        // set current actual values
        signatureHolder = AudioEngine.getInstance().config;
        // After a recreation, the saved picker values win, and the grid fills in any key that is
        // missing from the bundle.
        if (savedInstanceState == null) {
            AppConfig sig = signatureHolder.getGrid();
            setSignature(sig.numerator, sig.denominator, sig.subdivision);
        } else {
            AppConfig sig = signatureHolder.getGrid();
            setSignature(
                    savedInstanceState.getInt("num", sig.numerator),
                    savedInstanceState.getInt("denom", sig.denominator),
                    savedInstanceState.getInt("subdiv", sig.subdivision));
        }

        return view;
    }
    @Override
    public void onItemSelected(int selected, String label, Bundle data) {
        String what = data.getString("what");
        if (what.equals("chooseCommonSignature")) {
            // Guards against selections outside the six presets.
            if (selected >= 0 && selected < signatures.length) {
                AppConfig s = signatures[selected];
                setSignature(s.numerator, s.denominator, s.subdivision);
                // setSignature does not trigger onValueChange, so visibility is refreshed
                // explicitly.
                updateApplyButton();
            }
        }
    }

    @Override
    public void onPositive(Bundle data) {
        String what = data.getString("what");
        if (what.equals("confirmTimeSignature")) {
            // The values are read from the pickers when the user confirms. The caller receives
            // them as the num, denom and subdiv extras.
            AppConfig sig = currentSignature();
            Intent d = new Intent();
            d.putExtra("num",sig.numerator);
            d.putExtra("denom",sig.denominator);
            d.putExtra("subdiv",sig.subdivision);
            getActivity().setResult(Activity.RESULT_OK, d);
            getActivity().finish();
        }
    }

    @Override
    public void onNeutral(Bundle data) {

    }
}
