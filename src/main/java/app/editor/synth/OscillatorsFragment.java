/*
 * Synth page for the oscillator controls. It inflates its layout, builds the knob-to-parameter and
 * label maps through pollEngine, and then binds knob listeners on the inflated view.
 */
package app.editor.synth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

public class OscillatorsFragment extends SynthBaseFragment {
    // ****************** Fragment methods *******************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_synth_oscillators, container, false);

        // build parameter maps
        pollEngine();
        // assign knob listeners
        bindKnobs(view);

        return view;
    }
}
