/*
 * Synth quick page that adds one combined oscillator shape knob on top of the shared knobs. Its
 * 0..1 value is split into nine steps that set both oscillator type parameters, 24 and 25.
 * applyEngineValues rebuilds the knob position from those two parameters.
 */
package app.editor.synth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.event.FloatEvent;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.view.KnobView;

public class QuickFragment extends SynthBaseFragment {

    // ****************** Fragment methods *******************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_synth_quick, container, false);

        // build parameter maps
        pollEngine();
        // assign knob listeners
        bindKnobs(view);
        // set custom listener for OSC shape knob
        KnobView multiKnob = (KnobView) view.findViewById(R.id.knobOscShape);
        if (multiKnob != null) {
            multiKnob.setKnobListener(this);
        }

        return view;
    }

    @Override
    public boolean onValueChanged(KnobView knobView, double value) {
        boolean result = super.onValueChanged(knobView, value);
        // The shape knob is handled here only when the base handler does not consume the change.
        if (!result) {
            if (knobView.getId() == R.id.knobOscShape) {
                // Multiplying by 8.99 keeps the step in 0..8. For example, 0.5 gives step 4, so
                // both oscillators get type 1 and each is sent 1/3 + 0.02 = 0.353.
                int newValue = (int) Math.floor(value * 8.99);
                int prevOsc = newValue / 3;
                int currOsc = newValue % 3;
                FloatEvent request = new FloatEvent();
                request.flags = 1;
                request.slot = trackIndex;
                request.intValue = 24;
                // The 0.02 offset keeps each value above its band edge for the reverse mapping:
                // 2/3 alone times 2.99 floors to 1, while 0.687 times 2.99 floors to 2.
                request.floatValue = prevOsc / 3.0f + 0.02f;
                engine.scheduleEvent(request);
                request = new FloatEvent();
                request.flags = 1;
                request.slot = trackIndex;
                request.intValue = 25;
                request.floatValue = currOsc / 3.0f + 0.02f;
                engine.scheduleEvent(request);
                setLastTouchTime(System.currentTimeMillis());
                result = true;
            }
        }
        return result;
    }

    // ****************** SynthBaseFragment *******************************
    @Override
    protected void applyEngineValues(ParamList params) {
        super.applyEngineValues(params);
        KnobView multiKnob = (KnobView) getView().findViewById(R.id.knobOscShape);
        if (multiKnob != null) {
            if (params.values.size() > 25) {
                int prevOsc = (int) Math.floor(params.values.get(24).floatValue() * 2.99f);
                if (prevOsc > 2) prevOsc = 2;
                int currOsc = (int) Math.floor(params.values.get(25).floatValue() * 2.99f);
                if (currOsc > 2) currOsc = 2;
                // The 0.05 offset places the knob inside its step: types 1 and 1 give 4/9 + 0.05 =
                // 0.494, which onValueChanged floors back to step 4.
                multiKnob.setValue((prevOsc * 3 + currOsc) / 9.0f + 0.05f);
            }
        }
    }

}
