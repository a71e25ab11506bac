/*
 * Pattern export screen built on the base export fragment: it adds a repeat spinner of 1, 2, 4 or
 * 8, renders from tick 0 to the sequence length times the repeat count, and switches the clock to
 * pattern mode for the render, restoring the previous mode when the sequencer reports event 3.
 */
package app.ui.export;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import app.base.Notifier;
import app.config.Settings;
import app.context.AudioEngine;
import app.util.EventUtils;

import co.seqvence.seqvence2.free.R;

/**
 * Export controller for pattern
 */

public class PatternExportFragment extends BaseExportFragment {

    private Spinner repeatSpinner;

    /**
     * Update buttons enabled-disabled state
     */
    @Override
    protected void updateButtons() {
        super.updateButtons();

        // Repeat controls are enabled only while the sequencer state index is 0.
        boolean isInactive = sequencer.getStateIndex() == 0;

        getView().findViewById(R.id.labelRepeat).setEnabled(isInactive);
        getView().findViewById(R.id.spinnerRepeat).setEnabled(isInactive);
        getView().findViewById(R.id.labelTimes).setEnabled(isInactive);
    }

    /**
     * Setup default values
     */
    @Override
    protected void setupDefaults() {

        super.setupDefaults();

        // Labels must stay in the same order as vals in startExport, which turns the selected
        // position into a count.
        String[] focusList = new String[]{"1", "2", "4", "8"};

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, focusList);

        // Specify the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(spinnerAdapter);
        repeatSpinner.setSelection(0);
    }

    /**
     * Start export process
     */
    @Override
    protected void startExport() {
        // Does nothing unless the sequencer is at state index 0.
        if (sequencer.getStateIndex() == 0) {
            // configure range
            int rangeStart = 0;
            int rangeEnd = 0;

            int[] vals = new int[]{1, 2, 4, 8};
            // Example: position 2 gives 4 repeats, and a length of 64 then gives rangeEnd 256.
            int repeat = vals[repeatSpinner.getSelectedItemPosition()];

            // The repeat count is applied to the sequence before its length is read.
            EventUtils.applyRepeatCount(sequence, repeat);
            rangeEnd = sequence.getLength()*repeat;

            int formatType = getFormatCode();
            String path = buildOutputPath();

            if (path != null) {
                // Only pattern mode (2) renders track 303; onEvent restores the mode afterwards.
                AudioEngine.getInstance().clock.setMode(2);
                sequencer.configure(rangeStart, rangeEnd, formatType, path);
            } else {
                Toast.makeText(getActivity(), "Cannot create export directory.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onEvent(Notifier notifier, int event, Object param) {
        if (notifier == sequencer && event == 3) {
            // Restores the clock's last mode and notifies its listeners with code 1 before the
            // base class handles the same event.
            Settings clock = AudioEngine.getInstance().clock;
            clock.setMode(clock.getLastMode());
            clock.notifyListeners(1, null, null);
        }
        super.onEvent(notifier, event, param);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_export_pattern, container, false);

        // Base views are bound first; the repeat spinner reports selections to this fragment.
        super.bindViews(view);

        repeatSpinner = (Spinner) view.findViewById(R.id.spinnerRepeat);
        repeatSpinner.setOnItemSelectedListener(this);

        return view;
    }
}
