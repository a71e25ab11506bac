package app.mixer.strip;

import com.sellavo.seqvence.editors.view.KnobView;

/**
 * Shows the strip volume knob's position as decibels through the fragment's formatDb, using the
 * same 4.0 gain scalar as the EQ knobs.
 */
class StripVolFormatter implements KnobView.ValueFormatter {
    final MixerStripFragment outerFragment;
    StripVolFormatter(MixerStripFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public String formatValue(KnobView knob, double value) {
        return outerFragment.formatDb(4.0, value);
    }
}
