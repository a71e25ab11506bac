/*
 * Shows a master volume fader. At creation it reads the native mixer state, converts the gain to
 * dB and then to a seek bar step. On each move it converts the step back to dB and then to gain,
 * updates the dB label and schedules a FloatEvent on the engine's audio output. In both directions
 * the label shows the dB rounded and held within -60..24, independently of the fader's own range.
 */
package com.sellavo.seqvence.editors.fragment_settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.context.AudioEngine;
import app.util.FaderMath;
import app.event.FloatEvent;
import app.editor.base.SequencerActionHelper;
import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.audioprocess.MixerState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.view.SeekBarEx;

public class FragmentSettingsVolume extends Fragment
        implements SeekBarEx.ProgressListener {
    public FragmentSettingsVolume () {}

    /**
     * Taken from the engine singleton in onCreateView and used by onProgress to schedule volume
     * events.
     */
    com.sellavo.seqvence.audioprocess.AudioEngine audioProcessor;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_volume, container, false);
        audioProcessor = AudioEngine.getInstance().audioOutput;
        // setup volume
        SeekBarEx volume = (SeekBarEx) view.findViewById(R.id.seekVolume);
        volume.setListener(this);
        showNativeVolume(volume);
        return view;
    }

    @Override
    public void onProgress(SeekBarEx seekBar, int step) {
        // fader parameters
        double normalized = SequencerActionHelper.normalizeToRange(step, seekBar.getMax());
        float newVolume = (float) FaderMath.dbToGain(normalized);
        // Rounded to the nearest dB, e.g. 5.6 gives 6 and -18.0 gives -18. The label is kept
        // within -60..24 dB.
        int displayedStep = Math.max(-60,
                Math.min((int)Math.round(normalized), 24));
        seekBar.setText(String.valueOf(displayedStep) + "dB");
        // The new gain travels in floatValue; the other fields are the same for every volume
        // change.
        FloatEvent e = new FloatEvent();
        e.flags = 1;
        e.slot = 1000;
        e.intValue = 0;
        e.floatValue = newVolume;
        audioProcessor.scheduleEvent(e);
    }
    private void showNativeVolume(SeekBarEx seekVolume) {
        MixerState ms = new MixerState();
        NativeApi.readMixerState(ms);
        double db = FaderMath.gainToDb(ms.volume);
        // The step is rounded and clamped to 0..max, so a gain beyond the fader's range pins it at
        // one end while the label still shows the clamped dB.
        int step = Math.round((float) SequencerActionHelper.denormalizeFromRange(db, seekVolume.getMax()));
        step = Math.max(0, Math.min(step, seekVolume.getMax()));
        seekVolume.setProgress(step);
        int displayedStep = Math.max(-60,
                Math.min(Math.round((float) db), 24));
        seekVolume.setText(String.valueOf(displayedStep) + "dB");
    }
}
