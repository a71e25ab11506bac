/*
 * Shared base for effect screens that keeps the floating play button in step with the audio engine
 * processor: it registers as a processor listener when the activity is created, refreshes the
 * button on resume and on matching processor events, and unregisters when the view is destroyed.
 */
package app.mixer.strip;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;

import app.base.Listener;
import app.base.Notifier;
import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

/**
 * Base class for effect fragments
 */

public abstract class EffectFragment extends PresetFragment implements Listener {

    protected FloatingActionButton fab;


    @Override
    public void onDestroyView() {
        // Unregisters from the shared processor, pairing with addListener in onActivityCreated.
        AudioEngine.getInstance().processor.removeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume makes the button match the current playback state.
        SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
    }

    @Override
    public void onEvent(Notifier notifier, int what, Object data) {
        if (AudioEngine.getInstance().processor == notifier) {
            // Only events with bit value 2 set refresh the button: what 3 does, what 4 does not.
            if ((what & 2) != 0) {
                SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AudioEngine.getInstance().processor.addListener(this);
    }

}
