/*
 * Edits one drum sampler voice, named by the dest_id and voiceIndex arguments, and sends each edit
 * to the audio engine. onCreate reads the arguments and registers on the playback sync and the
 * shared SampleData. onCreateView inflates the controls and hands the same SampleData to the
 * waveform group, and onActivityCreated loads the voice through NativeApi. Each control handler
 * converts a slider position into a voice parameter, writes it into voiceParams, fires a
 * SampleData event so the waveform group redraws, and schedules a FloatEvent. When the engine
 * reports that this module's samples changed, the voice is reloaded.
 */
package com.sellavo.seqvence.editors.fragment_sample_drums;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.base.Listener;
import app.base.Notifier;
import app.editor.base.SequencerActionHelper;
import app.event.FloatEvent;
import app.packet.SamplerChangedPacket;
import app.util.FaderMath;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.PlaybackSync;
import com.sellavo.seqvence.editors.activities.ActivityBrowserDrumSample;
import com.sellavo.seqvence.editors.view.SeekBarEx;
import com.sellavo.seqvence.editors.view.ViewIncrementText;

public class DrumSampleFragment extends Fragment implements Listener, View.OnClickListener, SeekBarEx.ProgressListener, ViewIncrementText.ValueChangeListener {

    /**
     * Set from fragment arguments in onCreate; a missing argument leaves -1.
     */
    private int destId;
    private int voiceIndex;

    private AudioEngine audioEngine;
    private PlaybackSync playbackSync;

    /**
     * Created in the constructor so it exists before onCreate registers on it; the waveform group
     * listens to the same object.
     */
    private SampleData sampleData;
    ViewGroupWaveform waveform;

    public DrumSampleFragment() {
        sampleData = new SampleData();
    }

    /**
     * Hooks the pitch, attack and decay seek bars, the browse button and the increment control to
     * this fragment.
     */
    private void bindListeners(View rootView) {
        SeekBarEx seekBar;
        seekBar = (SeekBarEx) rootView.findViewById(R.id.seekPitch);
        seekBar.setListener(this);

        seekBar = (SeekBarEx) rootView.findViewById(R.id.seekAttack);
        seekBar.setListener(this);

        seekBar = (SeekBarEx) rootView.findViewById(R.id.seekDecay);
        seekBar.setListener(this);

        ImageButton button;
        button = (ImageButton) rootView.findViewById(R.id.btnBrowseForSample);
        button.setOnClickListener(this);

        ViewIncrementText incrementText = (ViewIncrementText) rootView.findViewById(R.id.incrementText);
        incrementText.setListener(this);
    }


    /**
     * Attack lasts positionToValue(progress / max) times 3 seconds. The stored value is its
     * per-frame rate at 44100 Hz, and the label shows the length in milliseconds. Event 9 makes
     * the envelope redraw its attack slope.
     */
    private void onAttackChanged(SeekBarEx seek, int progress) {
        final int maxProgress = seek.getMax();
        float a = progressToRate(progress, 3f, maxProgress);

        sampleData.voiceParams.values[0] = a;
        seek.setText(String.valueOf((int) rateToMillis(a)));

        sampleData.notifyListeners(9, null, null);
        sendParamChange(0, a);
    }

    private void onAmpChanged(SeekBarEx seek, int progress) {
        // The level comes out in decibels, and dbToGain turns it into the linear gain stored in
        // parameter 22.
        double amp = SequencerActionHelper.normalizeToRange(progress, seek.getMax());
        float ampLinear = (float) FaderMath.dbToGain(amp);

        sampleData.voiceParams.values[22] = ampLinear;
        // The label rounds by adding 0.5 and truncating, then clamps to -60..24: amp 2.6 shows 3
        // and amp 30 shows 24.
        seek.setText(String.valueOf(Math.max(-60, Math.min((int) (amp + 0.5), 24))));

        sampleData.notifyListeners(5, null, null);
        sendParamChange(22, ampLinear);
    }

    private void onPanChanged(SeekBarEx seek, int progress) {
        // Pan is stored as a 0..1 fraction of the seek range, while formatPan builds the label
        // from the raw progress.
        float pan = (float) progress / seek.getMax();

        sampleData.voiceParams.values[29] = pan;
        seek.setText(formatPan(progress));

        sampleData.notifyListeners(6, null, null);
        sendParamChange(29, pan);


    }

    private void onPitchChanged(SeekBarEx seek, int progress) {
        final float minSpeed = -500;
        final float maxSpeed = 500;

        // Linear map of progress onto -500..500: with max 1000, progress 750 gives 250 and
        // progress 500 gives 0.
        float speed = (float) progress / seek.getMax() * (maxSpeed - minSpeed) + minSpeed;
        seek.setText(String.valueOf((int) speed));

        sampleData.voiceParams.values[23] = speed;
        sampleData.notifyListeners(4, null, null);

        sendParamChange(23, speed);
    }

    private void onDecayChanged(SeekBarEx seek, int progress) {
        final int maxProgress = seek.getMax();
        // Same mapping as attack but with a factor of 9, so the same slider position gives a decay
        // three times as long as the attack.
        float r = progressToRate(progress, 9f, maxProgress);
        sampleData.voiceParams.values[1] = r;
        seek.setText(String.valueOf((int) rateToMillis(r)));

        sampleData.notifyListeners(10, null, null);
        sendParamChange(1, r);


    }

    private void onStartPointChanged(SeekBarEx seek, int progress) {
        // Positions are stored in frames: progress 50 of 100 on an 88200-frame sample gives frame
        // 44100.
        float p = (float) progress / seek.getMax();
        p *= sampleData.sampleInfo.frames;
        sampleData.voiceParams.values[24] = p;
        sampleData.notifyListeners(7, null, null);
        sendParamChange(24, p);
    }

    private void onEndPointChanged(SeekBarEx seek, int progress) {
        float p = (float) progress / seek.getMax();
        p *= sampleData.sampleInfo.frames;

        sampleData.voiceParams.values[25] = p;
        sampleData.notifyListeners(8, null, null);
        sendParamChange(25, p);
    }

    private String formatPan(int seekProgress) {
        // Maps progress to a signed offset around 25: progress 0 shows L50, 25 shows 0 and 40
        // shows R30.
        int i = 2 * seekProgress - 50;
        if (i < 0) {
            return "L" + (-i);
        } else if (i > 0) {
            return "R" + i;
        } else {
            return "0";
        }
    }

    /**
     * Sample info is read and announced before the voice params, so the frame count is already in
     * place when event 2 listeners such as ViewGroupWaveform read it.
     */
    private void reloadVoice() {
        NativeApi.readSampleInfo(destId, voiceIndex, 0, sampleData.sampleInfo);
        sampleData.notifyListeners(1, null, null);

        NativeApi.readVoiceParams(destId, voiceIndex, sampleData.voiceParams);
        sampleData.notifyListeners(2, null, null);
    }

    /**
     * With v = positionToValue(progress / max), the result is 1 / (v * exp * 44100). That is a
     * per-frame increment whose reciprocal is v * exp seconds at 44100 frames per second.
     */
    private float progressToRate(float progress, float exp, int maxProgress) {
        return 1f / ((float) FaderMath.positionToValue(progress / maxProgress) * exp * 44100f);
    }

    private float rateToProgress(float x, float exp, int maxProgress) {
        // Solves progressToRate for v = 1 / (x * 44100) / exp and maps v through valueToPosition,
        // scaled to the seek range. refreshControls uses it to place the attack and decay thumbs.
        return (float) maxProgress * (float) FaderMath.valueToPosition((1f / (x * 44100f)) / exp);
    }

    private float rateToMillis(float rate) {
        // Length of the ramp in milliseconds: rate 1/44100 covers 44100 frames and gives 1000 ms.
        return (1f / (rate * 44100f)) * 1000f;
    }

    private void updateSampleName() {
        TextView textName = (TextView) this.getView().findViewById(R.id.textSampleName);

        String path = sampleData.sampleInfo.fileName;

        final String search = "files7cffee04b571";
        final String replace = "Assets";

        // Swaps a fixed path segment for the word Assets in the shown name; every occurrence is
        // replaced.
        if (path.contains(search)) {
            path = path.replace(search, replace);
        }

        textName.setText(path);
    }

    private void refreshControls() {
        // Runs on event 2, after readVoiceParams has filled voiceParams. It needs getView(), which
        // exists from onActivityCreated on.
        int increment = (int) sampleData.voiceParams.values[27];
        ViewIncrementText incrementView = (ViewIncrementText) this.getView().findViewById(R.id.incrementText);
        incrementView.setCurrVal(increment);

        SeekBarEx pitchSeek = (SeekBarEx) getView().findViewById(R.id.seekPitch);
        float speed = sampleData.voiceParams.values[23];
        final float minSpeed = -500;
        final float maxSpeed = 500;
        // Inverse of onPitchChanged: speed 250 with max 1000 gives progress 750.
        int progressSpeed = (int) ((double) ((speed - minSpeed) / (maxSpeed - minSpeed)) * pitchSeek.getMax());
        pitchSeek.setProgress(progressSpeed);
        pitchSeek.setText(String.valueOf((int) speed));

        SeekBarEx attackSeek = (SeekBarEx) getView().findViewById(R.id.seekAttack);
        // The labels are recomputed from the stored rates, not from the truncated progress.
        progressSpeed = (int) rateToProgress(sampleData.voiceParams.values[0], 3f, attackSeek.getMax());
        attackSeek.setProgress(progressSpeed);
        attackSeek.setText(String.valueOf((int) rateToMillis(sampleData.voiceParams.values[0])));

        SeekBarEx decaySeek = (SeekBarEx) getView().findViewById(R.id.seekDecay);
        progressSpeed = (int) rateToProgress(sampleData.voiceParams.values[1], 9f, decaySeek.getMax());
        decaySeek.setProgress(progressSpeed);
        decaySeek.setText(String.valueOf((int) rateToMillis(sampleData.voiceParams.values[1])));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the two listeners added in onCreate().
        playbackSync.removeListener(this);
        sampleData.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_drum_sample_properties, container, false);

        waveform = (ViewGroupWaveform) rootView.findViewById(R.id.viewGroupWaveform);
        // The group listens to the same SampleData, so notifications fired by the control handlers
        // and by reloadVoice also redraw the envelope and waveform.
        waveform.setData(sampleData);

        bindListeners(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // reloadVoice fires events 1 and 2, whose handlers look views up through getView() and need the
        // waveform set up in onCreateView().
        reloadVoice();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        destId = getArguments().getInt("dest_id", -1);
        voiceIndex = getArguments().getInt("voiceIndex", -1);

        // Both come from the app-wide engine instance; the playback sync delivers the
        // sampler-change packets handled in onEvent.
        audioEngine = app.context.AudioEngine.getInstance().audioOutput;
        playbackSync = app.context.AudioEngine.getInstance().playbackSync;

        // Paired with the removals in onDestroy.
        playbackSync.addListener(this);
        sampleData.addListener(this);
    }

    @Override// View.OnClickListener
    public void onClick(View source) {
        if (source.getId() == R.id.btnBrowseForSample) {
            Intent intent = new Intent(getActivity(), ActivityBrowserDrumSample.class);
            // Uses the same keys this fragment reads from its arguments, so the browser works on
            // the same module and voice.
            intent.putExtra("dest_id", destId);
            intent.putExtra("voiceIndex", voiceIndex);

            startActivity(intent);
        }
    }

    @Override // Listener
    public void onEvent(Notifier notifier, int eventType, Object arg) {
        // Notifiers are told apart by identity. Event 2 from the playback sync and events 1 and 2
        // from sampleData are handled; all others are ignored.
        if (notifier == playbackSync) {
            switch (eventType) {
                case 2:
                    handleSamplerChanged((SamplerChangedPacket) arg);
                    break;
            }
        } else if (notifier == sampleData) {
            switch (eventType) {
                case 1:
                    updateSampleName();
                    break;
                case 2:
                    refreshControls();
                    break;
            }
        }
    }

    private void handleSamplerChanged(SamplerChangedPacket packet) {
        // Only packets for this module count. useVoiceSubset 0 reloads unconditionally, 1 reloads
        // only if voiceIndexes lists this voice, and any other value is ignored.
        if (packet.moduleId == destId) {
            if (packet.useVoiceSubset == 0) { // full
                reloadVoice();
            } else if (packet.useVoiceSubset == 1) { // subset
                boolean contain = false;
                for (int i = 0; i < packet.voiceIndexes.length; i++) {
                    int index = packet.voiceIndexes[i];
                    if (index == voiceIndex) {
                        contain = true;
                        break;
                    }
                }
                if (contain)
                    reloadVoice();
            }
        }
    }

    @Override // SeekBarEx.ProgressListener
    public void onProgress(SeekBarEx seek, int progress) {
        // Routes by view id to the per-parameter handler; an id not listed does nothing.
        switch (seek.getId()) {
            case R.id.seekPitch:
                onPitchChanged(seek, progress);
                break;
            case R.id.seekAttack:
                onAttackChanged(seek, progress);
                break;
            case R.id.seekDecay:
                onDecayChanged(seek, progress);
                break;
            case R.id.seekStartPoint:
                onStartPointChanged(seek, progress);
                break;
            case R.id.seekEndPoint:
                onEndPointChanged(seek, progress);
                break;
            case R.id.seekAmp:
                onAmpChanged(seek, progress);
                break;
            case R.id.seekPan:
                onPanChanged(seek, progress);
                break;
        }
    }

    private void sendParamChange(int param, float value) {
        // Events are scheduled only for one-channel samples. For other samples, voiceParams and
        // the notifications are still updated locally.
        if (sampleData.sampleInfo.channels == 1) {
            FloatEvent event = new FloatEvent();
            event.flags = 1;
            event.slot = destId;
            // Example: voice 3 with parameter 24 gives 324, so parameter numbers must stay below
            // 100 to decode uniquely.
            event.intValue = voiceIndex * 100 + param; // voice and parameter packed into one value
            event.floatValue = value;

            audioEngine.scheduleEvent(event);
        }
    }

    @Override // ViewIncrementText.ValueChangeListener
    public void onValueChange(ViewIncrementText text, int increment) {
        // The increment is stored and sent as parameter 27 without a SampleData notification, so
        // the waveform group is not redrawn.
        float value = increment;
        sampleData.voiceParams.values[27] = value;
        sendParamChange(27, value);
    }
}
