/*
 * Shared behaviour for the synth editor pages. It maps knob view ids to engine parameter indices
 * and back, names each parameter, turns raw 0..1 knob values into display text, and marks knobs
 * whose parameter has automation clips. Subclasses call pollEngine to build the maps before
 * binding knobs, and applyEngineValues then uses those maps to flag automated knobs. Releasing a
 * knob selects it and opens an action mode whose automation item launches the automation pattern
 * editor for that knob's parameter on this track.
 */
package app.editor.synth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.context.AudioEngine;
import app.mixer.strip.SynthParamFragment;
import app.config.AutomationRef;
import app.config.Event;
import app.config.Pattern;
import app.config.Sequencer;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.activities.ActivityAutomationPatterns;
import com.sellavo.seqvence.editors.view.KnobView;

import java.util.ArrayList;

/**
 * Base class for SynthFragments
 */
public class SynthBaseFragment extends SynthParamFragment {
    /**
     * This holds the view ids of knobs whose parameter is automated, and it is refilled on every
     * applyEngineValues.
     */
    private ArrayList<Integer> automatedParams = new ArrayList<Integer>();

    private void initParamIndexMap() {
        // The array position is the engine parameter index, so these 26 knobs take indices 0 to 25
        // in this order.
        final int[] ids = new int[]{R.id.knobOscMix, R.id.knobOscTune, R.id.knobOscFine, R.id.knobGlide, R.id.knobGldRate,
                R.id.knobGldBend, R.id.knobVcfFreq, R.id.knobVcfReso, R.id.knobVcfEnv, R.id.knobVcfLfo, R.id.knobVcfVel,
                R.id.knobVcfAtt, R.id.knobVcfDec, R.id.knobVcfSus, R.id.knobVcfRel, R.id.knobEnvAtt, R.id.knobEnvDec,
                R.id.knobEnvSus, R.id.knobEnvRel, R.id.knobLfoRate, R.id.knobVibrato, R.id.knobNoise, R.id.knobOctave,
                R.id.knobTuning, R.id.knobOsc1Type, R.id.knobOsc2Type};
        knobIds = new SparseArray<>(ids.length);
        for (int index = 0; index < ids.length; ++index) {
            knobIds.put(ids[index], index);
        }
        // distortion params
        knobIds.put(R.id.knobDrive, 33);
        knobIds.put(R.id.knobCurve, 34);
        knobIds.put(R.id.knobFrequency, 35);
        knobIds.put(R.id.knobQ, 36);
        knobIds.put(R.id.knobOutGain, 38);
        // initialize reverse map
        knobRanges = new SparseArray<>(knobIds.size());
        for (int index = 0; index < knobIds.size(); ++index) {
            int viewId = knobIds.keyAt(index);
            int paramId = knobIds.valueAt(index);
            knobRanges.put(paramId, viewId);
        }
    }

    private void initParamNames() {
        knobLabels = new SparseArray<>();
        // The labels follow the same order as the ids array, so each label lands on the same
        // parameter index.
        final String[] labels = new String[]{"Oscillator Mix", "Osc Coarse Tune", "Osc Fine Tune", "Glide", "Glide Time", "Auto Bend",
                "Filter Frequency", "Filter Resonance", "Filter Envelope", "Filter LFO Level", "Filter Velocity",
                "Filter Attack", "Filter Decay", "Filter Sustain", "Filter Release",
                "Amp Attack", "Amp Decay", "Amp Sustain", "Amp Release",
                "LFO Frequency", "Vibrato", "Noise Level", "Octave", "Tuning", "Osc1 Type", "Osc2 Type"};
        for (int index = 0; index < labels.length; ++index) {
            knobLabels.put(index, labels[index]);
        }
        // distortion
        knobLabels.put(33, "Dist Drive");
        knobLabels.put(34, "Dist Curve");
        knobLabels.put(35, "Dist HPF Frequency");
        knobLabels.put(36, "Dist HPF Q");
        knobLabels.put(38, "Dist Out Gain");
    }

    // event handlers
    @Override
    public void onPressed(KnobView knobView) {
        // Pressing a knob other than the selected one ends the open action mode before the new
        // selection is made on release.
        if (knobSelected && selectedKnobId != knobView.getId())
            finishActionMode();
    }

    @Override
    public void onReleased(KnobView knobView) {
        // The released knob becomes the selected one, and the action mode is then opened or
        // refreshed for it.
        selectKnob(knobView);
        startActionMode();
    }

    // method overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing dest_id leaves the track index at -1.
        trackIndex = getArguments().getInt("dest_id", -1);

        engine = AudioEngine.getInstance().audioOutput;
    }

    @Override
    public String formatValue(KnobView knobView, double value) {
        String text;
        float fValue = (float) value;

        if (knobView.getId() == R.id.knobOscMix) {
            text = String.format("%.0f", fValue * 100);
        } else if (knobView.getId() == R.id.knobNoise) {
            text = String.format("%.0f", fValue * fValue * 100);
        } else if (knobView.getId() == R.id.knobOscTune) {
            // Coarse tune is shown in semitones from -24 to 24; for example, 0.5 gives floor(24) -
            // 24 = 0.
            text = String.format("%.0f", (float) Math.floor(fValue * 48.0f) - 24);
        } else if (knobView.getId() == R.id.knobOscFine) {
            // A cubic curve gives fine steps near the centre: 1.0 gives a = 7.938, whose cube is
            // about 500.2, which floors to 500 and shows as 50.0.
            float a = fValue * 15.876f - 7.938f;
            text = String.format("%.1f", (float) Math.floor(a * a * a) * 0.1f);
        } else if (knobView.getId() == R.id.knobOsc1Type || knobView.getId() == R.id.knobOsc2Type) {
            // 1/3 saw 1/3 square 1/3 tri
            if (fValue < 0.33f)
                text = "Saw";
            else if (fValue < 0.66)
                text = "Square";
            else
                text = "Triangle";
        } else if (knobView.getId() == R.id.knobOctave) {
            // Octave shift runs from -2 to 2; for example, 1.0 gives floor(4.9) - 2 = 2.
            text = String.format("%.0f", (float) Math.floor(fValue * 4.9) - 2);
        } else if (knobView.getId() == R.id.knobTuning) {
            text = String.format("%.0f", 200 * fValue - 100);
            // Values above the centre get an explicit plus sign, and the exact centre shows 0
            // without one.
            if (fValue > 0.5f)
                text = "+" + text;
        } else if (knobView.getId() == R.id.knobVcfFreq) {
            text = String.format("%.0f", fValue * 100);
        } else if (knobView.getId() == R.id.knobVcfReso) {
            text = String.format("%.0f", fValue * 100);
        } else if (knobView.getId() == R.id.knobVcfEnv) {
            text = String.format("%.0f", 200 * fValue - 100);
            if (fValue > 0.5f)
                text = "+" + text;
        } else if (knobView.getId() == R.id.knobVcfVel) {
            text = String.format("%.0f", 200 * fValue - 100);
            if (fValue > 0.5f)
                text = "+" + text;
        } else if (knobView.getId() == R.id.knobLfoRate) {
            // The rate is exponential: 0 gives e to the -4, about 0.02 Hz, and 1 gives about
            // 20.09, which is capped to 20.
            float rate = (float) Math.exp(fValue * 7.0f - 4.0f);
            if (rate > 20.0f) rate = 20.0f;
            text = String.format("%.2fHz", rate);
        } else if (knobView.getId() == R.id.knobGlide) {
            // There are three bands with edges near 0.345 and 0.69; for example, 2.9 times 1.0
            // truncates to 2, the Glide mode.
            int value1 = (int) (2.9 * fValue);
            switch (value1) {
                case 0:
                    text = "Polyphonic";
                    break;
                case 1:
                    text = "Monophonic";
                    break;
                default:
                    text = "Glide";
                    break;
            }
        } else if (knobView.getId() == R.id.knobGldBend) {
            float bend = fValue * 6.604f - 3.302f;
            // Bend is cubic: 1.0 gives 3.302 cubed, about 36.00, and 0.5 gives 0.00.
            text = String.format("%.2f", bend * bend * bend);
        } else if (knobView.getId() == R.id.knobCurve) {
            text = String.format("%.1f", fValue * 19.0f + 1.0f);
        } else if (knobView.getId() == R.id.knobFrequency) {
            // A squared curve runs from 40 to 1000 Hz, so 0.5 shows 280Hz.
            float freq = fValue * fValue * 960.0f + 40.0f;
            text = String.format("%.0fHz", freq);
        } else if (knobView.getId() == R.id.knobQ) {
            text = String.format("%.1f", fValue * fValue * 4.9f + 0.1f);
        } else {
            // Any other knob shows a plain 0 to 100 percentage.
            text = String.format("%.0f", fValue * 100);
        }
        return text;
    }

    /**
     * This builds the id and label maps. Subclasses call it in onCreateView before bindKnobs, and
     * applyEngineValues reads the maps it fills.
     */
    protected void pollEngine() {
        initParamIndexMap();
        initParamNames();
    }

    @Override
    protected void applyEngineValues(ParamList params) {
        super.applyEngineValues(params);
        // check if any knob is automated

        automatedParams.clear();
        collectAutomatedParams(automatedParams);

        // mark automated knobs
        for (int index = 0; index < knobIds.size(); ++index) {
            int viewId = knobIds.keyAt(index);
            // The list holds view ids, so membership is tested with the view id, not the parameter
            // index.
            boolean paramIsAutomated = automatedParams.contains(viewId);
            // getView must return a view here, so this works only while the fragment's view
            // exists.
            KnobView knobView = (KnobView) getView().findViewById(viewId);
            if (knobView != null) {
                if (paramIsAutomated) {
                    knobView.setAutomated(true);
                } else {
                    knobView.setAutomated(false);
                }
            }
        }
    }

    private void collectAutomatedParams(ArrayList<Integer> result) {
        result.clear();
        Sequencer sequencer = AudioEngine.getInstance().config.getController();
        // The track index is used as the pattern id, and when there is no such pattern the list
        // stays empty.
        Pattern pattern = sequencer.findPatternById(trackIndex);

        if (pattern != null) {
            for (int index = 0; index < pattern.clips.size(); ++index) {
                Event eventKey = pattern.clips.get(index);
                for (int paramIndex = 0; paramIndex < eventKey.params.size(); ++paramIndex) {
                    AutomationRef autoRef = eventKey.params.get(paramIndex);
                    // Only references that target this pattern count, and each one's parameter
                    // index is turned into a knob view id through knobRanges.
                    if (autoRef.destId == pattern.id) {
                        result.add((int) knobRanges.get(autoRef.paramId));
                    }
                }
            }
        }
    }

    // ****************** ActionMode.Callback *******************************
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater infl = mode.getMenuInflater();
        infl.inflate(R.menu.menu_fragment_knobs_action, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.action_automation) {
            AudioEngine engine = AudioEngine.getInstance();
            Sequencer sequencer = engine.config.getController();
            Pattern pattern = sequencer.findPatternById(trackIndex);
            int patternIndex = sequencer.indexOfPattern(trackIndex);
            // find parameter ID for selected knob id
            int paramId = (int)knobIds.get(selectedKnobId, -1);

            if (pattern != null && patternIndex != -1 && paramId != -1) {
                // fill Intent
                Intent intent = new Intent(getActivity(), ActivityAutomationPatterns.class);
                intent.putExtra("dest_id", trackIndex);
                // The editor gets both the pattern id under dest_id and the pattern's position in
                // the sequencer under trackIndex.
                intent.putExtra("trackIndex", patternIndex);
                intent.putExtra("param_id", paramId);
                intent.putExtra("dest_name", "Synth");
                intent.putExtra("param_name", knobLabels.get(paramId, ""));
                // launch automation editor
                startActivity(intent);
            }
        }
        // The mode is closed after any item, whether or not the editor was launched.
        finishActionMode();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode, whether through an item or by the user, drops the knob selection and
        // the mode reference.
        clearKnobSelection();
        actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu content is fixed, so a refresh changes nothing.
        return true;
    }
}
