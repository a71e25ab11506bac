package app.ui.presets;

import music.theory.Scales;

/**
 * The entries the preset browser lists for a "test_" asset folder instead of reading it. Each one
 * plays a test note: the two characters after the first give the MIDI note, so "n60 C" plays 60.
 */
public final class PresetDefaults {

    public static final String[] DEFAULT_NAMES = new String[12];

    static {
        for (int i = 0; i < DEFAULT_NAMES.length; i++) {
            DEFAULT_NAMES[i] = "n" + (60 + i) + " " + Scales.NOTE_NAMES[i];
        }
    }

    private PresetDefaults() {
    }
}
