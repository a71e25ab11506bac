/*
 * Stacks a WaveformView with an EnvelopeView drawn over it and keeps both in step with a
 * SampleData. setData registers this group as a listener and passes the sample's PCM array to the
 * waveform. After that, each SampleData event copies the matching sample info or voice parameter
 * into the child views and invalidates them. Children are sized in onSizeChanged rather than in
 * onLayout.
 */
package com.sellavo.seqvence.editors.fragment_sample_drums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.base.Listener;
import app.base.Notifier;

public class ViewGroupWaveform extends ViewGroup implements Listener {

    private SampleData sampleData;
    private WaveformView waveformView;
    private EnvelopeView envelopeView;

    public ViewGroupWaveform(Context context) {
        super(context);
        initViews(context);
    }

    void initViews(Context context) {
        waveformView = new WaveformView(context);
        // The waveform is added first, so the envelope added next is drawn on top of it.
        addView(waveformView);
        envelopeView = new EnvelopeView(context);
        addView(envelopeView);
    }

    /**
     * Left empty because both children get their bounds in onSizeChanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both children fill the whole group, so they share one coordinate space.
        envelopeView.layout(0, 0, w, h);
        waveformView.layout(0, 0, w, h);
    }

    public void setData(SampleData data) {
        this.sampleData = data;
        sampleData.addListener(this);
        // The array is handed over only here; event 1 later only toggles validity and redraws.
        waveformView.setWaveform(sampleData.sampleInfo.pcm);
    }

    public ViewGroupWaveform(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewGroupWaveform(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    // voice parameter indices: 0 attack rate, 1 decay rate, 24 start frame, 25 end frame
    @Override
    public void onEvent(Notifier notifier, int eventType, Object arg) {
        if (notifier != sampleData) return;
        // On event 1 (sample info loaded), the waveform draws only one-channel samples and
        // otherwise shows its no-data text. Event 2 reloads every envelope field, while events 7
        // to 10 each update one field.
        switch (eventType) {
            case 1:
                waveformView.setValid(sampleData.sampleInfo.channels == 1);
                waveformView.invalidate();
                break;
            case 2:
                envelopeView.setNumFrames(sampleData.sampleInfo.frames);
                envelopeView.setStartPoint((int) sampleData.voiceParams.values[24]);
                envelopeView.setEndPoint((int) sampleData.voiceParams.values[25]);
                envelopeView.setAttackRate(sampleData.voiceParams.values[0]);
                envelopeView.setDecayRate(sampleData.voiceParams.values[1]);
                envelopeView.invalidate();
                break;
            case 9:
                envelopeView.setAttackRate(sampleData.voiceParams.values[0]);
                envelopeView.invalidate();
                break;
            case 10:
                envelopeView.setDecayRate(sampleData.voiceParams.values[1]);
                envelopeView.invalidate();
                break;
            case 7:
                envelopeView.setStartPoint((int) sampleData.voiceParams.values[24]);
                envelopeView.invalidate();
                break;
            case 8:
                envelopeView.setEndPoint((int) sampleData.voiceParams.values[25]);
                envelopeView.invalidate();
                break;
        }
    }
}
