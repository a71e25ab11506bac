/*
 * Synth amp page that adds an overdrive switch and an oversampling spinner to the shared knob
 * handling. User changes become engine requests for parameter 32 (overdrive, through
 * OverdriveListener) and parameter 37 (oversampling). applyEngineValues pushes the engine values
 * back into both controls. The ignoreSelection flag keeps spinner callbacks caused by code from
 * being sent back to the engine.
 */
package app.editor.synth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import app.event.FloatEvent;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ParamList;

public class OversampleFragment extends SynthBaseFragment implements AdapterView.OnItemSelectedListener {
    private Spinner oversampleSpinner;
    /**
     * Requests are sent only while this is true. It is set false before the adapter is attached
     * and before any programmatic selection, so the callback those cause is swallowed.
     */
    private boolean ignoreSelection = false;

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // There are four evenly spaced values, one per spinner entry, and applyEngineValues maps
        // them back: 0.6 times 3.99 is 2.39, which truncates to index 2.
        float[] values = new float[]{0.0f, 0.3f, 0.6f, 0.9f};
        if (position >= 0 && position < 4) {
            if (ignoreSelection) {
                FloatEvent request = new FloatEvent();
                request.flags = 1;
                request.slot = trackIndex;
                request.intValue = 37;
                request.floatValue = values[position];
                engine.scheduleEvent(request);
                setLastTouchTime(System.currentTimeMillis());
            }
        }
        // The flag is re-armed after every callback, so only the first callback after a reset is
        // skipped.
        ignoreSelection = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_synth_amp, container, false);

        // build parameter maps
        pollEngine();
        // assign knob listeners
        bindKnobs(view);

        // The switch and the spinner are optional in the layout, and each is wired only if it is
        // found.
        Switch overdriveSwitch = (Switch) view.findViewById(R.id.switchOverdrive);
        if (overdriveSwitch != null)
            overdriveSwitch.setOnCheckedChangeListener(new OverdriveListener(this));

        oversampleSpinner = (Spinner) view.findViewById(R.id.spinnerOversample);
        if (oversampleSpinner != null) {
            ignoreSelection = false;
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.oversample_types, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            oversampleSpinner.setAdapter(adapter);
            oversampleSpinner.setOnItemSelectedListener(this);
        }

        return view;
    }

    // ****************** SynthBaseFragment *******************************
    @Override
    protected void applyEngineValues(ParamList params) {
        super.applyEngineValues(params);
        Switch overdriveSwitch = (Switch) getView().findViewById(R.id.switchOverdrive);
        if (overdriveSwitch != null && 32 < params.values.size()) {
            // setChecked notifies the OverdriveListener, which sends 0.8 or 0 back to the engine;
            // comparing first limits this to real state changes.
            boolean updateState = params.values.get(32).floatValue() >= 0.5f;
            if (overdriveSwitch.isChecked() != updateState)
                overdriveSwitch.setChecked(updateState);
        }

        // set oversampling type
        if (oversampleSpinner != null && 37 < params.values.size()) {
            int index = (int) (params.values.get(37).floatValue() * 3.99f);
            if (index >= 0 && index < 4) {
                if (oversampleSpinner.getSelectedItemPosition() != index) {
                    ignoreSelection = false;
                    oversampleSpinner.setSelection(index);
                }
            }
        }
    }
}
