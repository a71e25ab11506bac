package app.mixer.strip;

import com.sellavo.seqvence.editors.view.KnobView;

/**
 * Shows a send knob's value times 100 as a whole number, so a value of 0.25 appears as "25".
 */
class Send2Formatter implements KnobView.ValueFormatter {
    final MixerStripFragment outerFragment;
    Send2Formatter(MixerStripFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public String formatValue(KnobView knob, double value) {
        return String.format("%.0f", value * 100.0);
    }
}
