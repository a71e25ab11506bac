/*
 * Reverb effect controls: the fragment inflates the reverb layout, maps five knobs to engine
 * parameter indices 1 to 5 and binds them, wires the floating button to toggle playback, and
 * supplies the preset path, the preset browser roots and the knob labels.
 */
package app.mixer.strip;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.dialog.PresetBrowserFragment;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.view.KnobView;

import java.io.File;
import java.util.ArrayList;

/**
 * Controls for reverb effect
 */

public class ReverbFragment extends EffectFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fx_reverb, container, false);

        // bind knobs
        mapKnobIds();
        // knobIds must be filled before bindKnobs, which iterates it.
        bindKnobs(view);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new ReverbFabListener(this));
        return view;
    }

    @Override
    protected String getPresetPath(String name) {
        // User presets are name.json files under user_preset_reverb in the app root directory.
        return SeqvenceFiles.getRootDir(getActivity()).getAbsolutePath() + File.separator + "user_preset_reverb" + File.separator + name + ".json";
    }

    @Override
    protected void showPresetBrowser() {

        Bundle b = new Bundle();
        b.putString("title", getResources().getString(R.string.load_effect_preset));
        b.putString("hint", "");
        b.putBoolean("showBtnPreview", false);
        b.putBoolean("closeOnLoad", false);
        ArrayList<String> rootDirs = new ArrayList<>();
        rootDirs.add("files7cffee04b571/Presets/v2/Reverb Presets&0");
        rootDirs.add(SeqvenceFiles.getRootDir(getActivity()).getAbsolutePath() + File.separator + "user_preset_reverb" + "&0");
        PresetBrowserFragment.newInstance(getTag(), rootDirs, b).show(getActivity().getSupportFragmentManager(), "dialogPressets");
    }

    /**
     * Map knobs id's to parameters
     */
    protected void mapKnobIds() {
        knobIds = new SparseArray<>();

        // Each value is the parameter index sent with knob changes and the position read back from
        // the engine's list.
        knobIds.put(R.id.knobWidth, 1);
        knobIds.put(R.id.knobDamp, 2);
        knobIds.put(R.id.knobRoomSize, 3);
        knobIds.put(R.id.knobPredelayMs, 4);
        knobIds.put(R.id.knobLowCut, 5);
    }

    @Override
    public String formatValue(KnobView knobView, double fvalue) {

        float value = (float) fvalue;

        if (knobView.getId() == R.id.knobPredelayMs) {
            // Pre-delay maps on a squared curve up to 200 ms: 0.5 gives 200 × 0.25 = 50ms.
            return String.format("%.0fms", 200.0f * value * value);
        } else if (knobView.getId() == R.id.knobLowCut) {
            // Low cut uses a cubic curve up to 7000 Hz: 0.5 gives 7000 × 0.125 = 875Hz.
            return String.format("%.0fHz", 7000.0f * value * value * value);
        }
        // Width, damping and room size show percent, 0.3 giving 30.
        return String.format("%.0f", 100 * value);
    }
}
