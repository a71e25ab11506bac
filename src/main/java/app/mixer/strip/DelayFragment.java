/*
 * Delay effect controls: the fragment inflates the delay layout, maps two knobs to engine
 * parameter indices and binds them, wires the floating button to toggle playback, and supplies the
 * preset file path, the preset browser roots and the knob value labels its base classes use.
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
 * Controls for Delay effect
 */

public class DelayFragment extends EffectFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fx_delay, container, false);

        // bind knobs
        mapKnobIds();
        // knobIds must be filled before bindKnobs, which iterates it to attach listeners and
        // formatters.
        bindKnobs(view);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new DelayFabListener(this));
        return view;
    }

    @Override
    protected String getPresetPath(String name) {
        // User presets are name.json files in user_preset_delay under the app root directory, so
        // the name dub gives <root>/user_preset_delay/dub.json.
        return SeqvenceFiles.getRootDir(getActivity()).getAbsolutePath() + File.separator + "user_preset_delay" + File.separator + name + ".json";
    }

    @Override
    protected void showPresetBrowser() {

        Bundle b = new Bundle();
        b.putString("title", getResources().getString(R.string.load_effect_preset));
        b.putString("hint", "");
        b.putBoolean("showBtnPreview", false);
        b.putBoolean("closeOnLoad", false);
        ArrayList<String> rootDirs = new ArrayList<>();
        rootDirs.add("files7cffee04b571/Presets/v2/Delay Presets&0");
        rootDirs.add(SeqvenceFiles.getRootDir(getActivity()).getAbsolutePath() + File.separator + "user_preset_delay" + "&0");
        PresetBrowserFragment.newInstance(getTag(), rootDirs, b).show(getActivity().getSupportFragmentManager(), "dialogPressets");
    }

    /**
     * Map knobs id's to parameters
     */
    protected void mapKnobIds() {
        knobIds = new SparseArray<>();

        // Values are engine parameter indices, sent as the parameter id in onValueChanged and used
        // as positions in the read-back list in applyEngineValues.
        knobIds.put(R.id.knobBeats, 2);
        knobIds.put(R.id.knobDecay, 3);
    }

    @Override
    public String formatValue(KnobView knobView, double value) {

        if (knobView.getId() == R.id.knobBeats) {
            // Beats shows the knob value doubled, so 0.5 displays as 1.00 of beat.
            return String.format("%.2f of beat", 2 * value);
        }
        // Other knobs show percent, so 0.25 displays as 25.
        return String.format("%.0f", 100 * value);
    }
}
