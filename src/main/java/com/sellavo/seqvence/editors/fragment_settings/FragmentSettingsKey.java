/*
 * Shows two spinners for the musical key and mode, seeded from the engine config's stored
 * selection, and lets the user commit a change. Spinner positions are used directly as the stored
 * pair: first is the key index into NOTE_NAMES and second the mode index into MODE_NAMES. The
 * apply button is visible only while the spinners differ from the stored pair. Clicking it writes
 * the pair back to the config and hides the button again.
 */
package com.sellavo.seqvence.editors.fragment_settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import app.context.AudioEngine;
import music.theory.IntPair;
import music.theory.Scales;
import co.seqvence.seqvence2.free.R;

public class FragmentSettingsKey extends Fragment implements
        View.OnClickListener, Spinner.OnItemSelectedListener{

    private Spinner keySpinner;
    private Spinner modeSpinner;
    private Button applyButton;
    public FragmentSettingsKey () {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_key, container, false);
        keySpinner = (Spinner) view.findViewById(R.id.spinnerKey);
        ArrayAdapter<String> keyArrayAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                Scales.NOTE_NAMES);
        keyArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keySpinner.setAdapter(keyArrayAdapter);
        keySpinner.setOnItemSelectedListener(this);

        modeSpinner = (Spinner) view.findViewById(R.id.spinnerMode);
        ArrayAdapter<String> modeArrayAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                Scales.MODE_NAMES);
        modeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeArrayAdapter);
        modeSpinner.setOnItemSelectedListener(this);

        applyButton = (Button) view.findViewById(R.id.btnApply);
        // Starts hidden; onItemSelected shows it once either spinner differs from the stored
        // selection.
        applyButton.setVisibility(View.INVISIBLE);
        applyButton.setOnClickListener(this);
        // The stored pair's values are used as spinner positions, so they line up with the order
        // of NOTE_NAMES and MODE_NAMES.
        IntPair s = AudioEngine.getInstance().config.getSelection();
        keySpinner.setSelection(s.first);
        modeSpinner.setSelection(s.second);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnApply) {
            // Spinner positions are stored as they are, with no mapping, which matches how
            // onCreateView seeds the spinners from the same pair.
            int key = keySpinner.getSelectedItemPosition();
            int mode = modeSpinner.getSelectedItemPosition();
            IntPair pair = new IntPair(key, mode);
            AudioEngine.getInstance().config.setSelection(pair);
            // The spinners now equal the stored pair, so the button is hidden to match what
            // onItemSelected would compute.
            applyButton.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.msg_key_changed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners are read, not only the one that fired, so the whole pair is compared. For
        // example, with stored (0, 0), moving the key spinner to 2 shows the button, and moving it
        // back to 0 hides it again.
        int key = keySpinner.getSelectedItemPosition();
        int mode = modeSpinner.getSelectedItemPosition();
        IntPair pair = AudioEngine.getInstance().config.getSelection();
        boolean inequal = pair.first != key || pair.second != mode;

        applyButton.setVisibility(inequal ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
