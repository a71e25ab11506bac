/*
 * Shows the low EQ knob's position as decibels through the fragment's formatDb, with a gain scalar
 * of 4.0.
 */
package app.mixer.strip;

import com.sellavo.seqvence.editors.view.KnobView;

class EqLowFormatter implements KnobView.ValueFormatter {
    final MixerStripFragment outerFragment;
    EqLowFormatter(MixerStripFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public String formatValue(KnobView knob, double value) {
        return outerFragment.formatDb(4.0, value);
    }
}
