/*
 * Edits one mixer strip in the audio engine through eight knobs and opens the delay and reverb
 * editors from three buttons. onCreate turns the strip_index argument into two engine parameter
 * block ids, onCreateView finds the knobs and registers this fragment as their listener, and
 * onResume fills the knobs from the engine. The normal fragment lifecycle runs these in that
 * order, which refreshKnobValues relies on: it needs both the ids and the knob fields. After that,
 * each knob move is converted into a FloatEvent and scheduled on the engine's audio output.
 */
package app.mixer.strip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.activities.ActivityFxDelay;
import com.sellavo.seqvence.editors.activities.ActivityFxReverb;
import com.sellavo.seqvence.editors.view.KnobView;

import app.context.AudioEngine;
import app.event.FloatEvent;
import app.util.FaderMath;

public class MixerStripFragment extends Fragment
        implements KnobView.KnobListener, View.OnClickListener {
    private KnobView eqLowKnob;
    private KnobView eqMidKnob;
    private KnobView eqHiKnob;
    private KnobView stripVolKnob;
    private KnobView panKnob;
    private KnobView send1Knob;
    private KnobView send2Knob;
    private KnobView send3Knob;
    /**
     * Stays -1 when the arguments carry no strip_index, and then both block ids below also stay
     * -1.
     */
    private int stripIndex = -1;

    // these contain the ids of the strip's parameter blocks in the
    // audio engine, so that we can send changes to the engine, or
    // read the current state
    private int stripDestId = -1;
    /**
     * Block holding the three EQ gains, which both refreshKnobValues and onValueChanged use for
     * the EQ knobs; it is ten above stripDestId.
     */
    private int panDestId = -1;

    /**
     * Maps a knob position to gain through VALUE_CURVE, multiplies by scalar and converts to
     * decibels; anything at or below -100 dB is shown as "-inf" rather than a huge negative
     * number.
     */
    String formatDb(double scalar, double value) {
        double db = FaderMath.gainToDb(scalar * FaderMath.positionToGain(FaderMath.VALUE_CURVE, value));
        if (db > -100.0) {
            return String.format("%.1fdB", db);
        } else {
            return "-inf";
        }
    }

    /**
     * Reads the two parameter blocks and copies them into the knobs; a block whose value count
     * differs from the expected 5 or 3 leaves its knobs unchanged.
     */
    private void refreshKnobValues() {
        ParamList paramList = new ParamList();
        NativeApi.readParams(stripDestId, paramList);
        if (paramList.values.size() == 5) {
            // gain, pan, send1, send2, send3
            stripVolKnob.setValue(paramList.values.get(0));
            panKnob.setValue(paramList.values.get(1));
            send1Knob.setValue(paramList.values.get(2));
            send2Knob.setValue(paramList.values.get(3));
            send3Knob.setValue(paramList.values.get(4));
        }
        // Empties the reused list so the second read and its size check start from no values.
        paramList.values.clear();
        NativeApi.readParams(panDestId, paramList);
        if (paramList.values.size() == 3) {
            // The engine holds each EQ value as gain times 4, so it is divided by 4 before the
            // inverse curve; for example, a stored 4.0 becomes gain 1.0, and the knob gets
            // gainToPosition of 1.0, undoing the *4.0 in onValueChanged.
            double eqLow = FaderMath.gainToPosition(FaderMath.VALUE_CURVE, paramList.values.get(0) / 4.0);
            eqLowKnob.setValue(eqLow);
            double eqMid = FaderMath.gainToPosition(FaderMath.VALUE_CURVE, paramList.values.get(1) / 4.0);
            eqMidKnob.setValue(eqMid);
            double eqHi = FaderMath.gainToPosition(FaderMath.VALUE_CURVE, paramList.values.get(2) / 4.0);
            eqHiKnob.setValue(eqHi);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After super.onResume(), the knobs are refilled from the engine's current parameters.
        refreshKnobValues();
    }

    @Override
    public boolean onValueChanged(KnobView knobView, double value) {
        // Starts on the strip block; the EQ cases switch to panDestId, and the default case sets
        // -1 so an unknown knob sends nothing.
        int destId = stripDestId;
        int paramId = -1;
        double realValue = 0.0;
        switch (knobView.getId()) {
            case R.id.knobStripVol:
                paramId = 0;
                realValue = value;
                break;
            case R.id.knobPan:
                paramId = 1;
                realValue = value;
                break;
            case R.id.knobSend1:
                paramId = 2;
                realValue = value;
                break;
            case R.id.knobSend2:
                paramId = 3;
                realValue = value;
                break;
            case R.id.knobSend3:
                paramId = 4;
                realValue = value;
                break;
            case R.id.knobEqLow:
                destId = panDestId;
                paramId = 0;
                // Position goes through the curve and is scaled by 4, the inverse of the division
                // in refreshKnobValues.
                realValue = FaderMath.positionToGain(FaderMath.VALUE_CURVE, value)*4.0;
                break;
            case R.id.knobEqMid:
                destId = panDestId;
                paramId = 1;
                realValue = FaderMath.positionToGain(FaderMath.VALUE_CURVE, value)*4.0;
                break;
            case R.id.knobEqHi:
                destId = panDestId;
                paramId = 2;
                realValue = FaderMath.positionToGain(FaderMath.VALUE_CURVE, value)*4.0;
                break;
            default:
                destId = -1;
        }
        if (destId != -1) {
            // slot selects the parameter block, intValue the index inside it, and floatValue
            // carries the new value.
            FloatEvent event = new FloatEvent();
            event.flags = 1;
            event.slot = destId;
            event.intValue = paramId;
            event.floatValue= (float) realValue;
            AudioEngine.getInstance().audioOutput.scheduleEvent(event);
        }
        // Reports every change as handled, including knobs the switch ignores.
        return true;
    }

    @Override
    public void onPressed(KnobView knobView) {

    }

    @Override
    public void onReleased(KnobView knobView) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or this line throws. Example: strip_index 2 gives
        // stripDestId 1100 + 200 = 1300 and panDestId 1310.
        stripIndex = getArguments().getInt("strip_index", -1);
        if (stripIndex != -1) {
            stripDestId = 1100 + stripIndex * 100;
            panDestId = stripDestId + 10;
        }
    }

    /**
     * Each button opens its editor with a fixed dest_id, so the same effect block is edited
     * whichever strip is shown.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDelay) {
            Intent intent = new Intent(getActivity(), ActivityFxDelay.class);
            intent.putExtra("dest_id", 10810);
            startActivity(intent);
        } else if (v.getId() == R.id.btnReverb1) {
            Intent intent = new Intent(getActivity(), ActivityFxReverb.class);
            intent.putExtra("dest_id", 10910);
            startActivity(intent);
        } else if (v.getId() == R.id.btnReverb2) {
            Intent intent = new Intent(getActivity(), ActivityFxReverb.class);
            intent.putExtra("dest_id", 11010);
            startActivity(intent);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mixer_strip, container, false);
        eqLowKnob = (KnobView) v.findViewById(R.id.knobEqLow);
        eqLowKnob.setKnobListener(this);
        eqLowKnob.setValueFormater(new EqLowFormatter(this));
        eqMidKnob = (KnobView) v.findViewById(R.id.knobEqMid);
        eqMidKnob.setKnobListener(this);
        eqMidKnob.setValueFormater(new EqMidFormatter(this));
        eqHiKnob = (KnobView) v.findViewById(R.id.knobEqHi);
        eqHiKnob.setKnobListener(this);
        eqHiKnob.setValueFormater(new EqHiFormatter(this));
        stripVolKnob = (KnobView) v.findViewById(R.id.knobStripVol);
        stripVolKnob.setKnobListener(this);
        stripVolKnob.setValueFormater(new StripVolFormatter(this));
        // The pan knob gets no value formatter, unlike the other seven knobs.
        panKnob = (KnobView) v.findViewById(R.id.knobPan);
        panKnob.setKnobListener(this);
        send1Knob = (KnobView) v.findViewById(R.id.knobSend1);
        send1Knob.setKnobListener(this);
        send1Knob.setValueFormater(new Send1Formatter(this));
        send2Knob = (KnobView) v.findViewById(R.id.knobSend2);
        send2Knob.setKnobListener(this);
        send2Knob.setValueFormater(new Send2Formatter(this));
        send3Knob = (KnobView) v.findViewById(R.id.knobSend3);
        send3Knob.setKnobListener(this);
        send3Knob.setValueFormater(new Send3Formatter(this));
        v.findViewById(R.id.btnDelay).setOnClickListener(this);
        v.findViewById(R.id.btnReverb1).setOnClickListener(this);
        v.findViewById(R.id.btnReverb2).setOnClickListener(this);

        return v;
    }
}
