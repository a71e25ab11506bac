/*
 * Holds one voice's sample info and parameters and, as a Notifier, tells listeners by event code
 * which part changed.
 */
package com.sellavo.seqvence.editors.fragment_sample_drums;

import app.base.Notifier;

import com.sellavo.seqvence.audioprocess.SampleInfo;
import com.sellavo.seqvence.audioprocess.VoiceParams;

public class SampleData extends Notifier {
    public SampleInfo sampleInfo;
    public VoiceParams voiceParams;

    public SampleData() {
        sampleInfo = new SampleInfo();
        voiceParams = new VoiceParams();
    }
}
