/*
 * Builds a fixed list of twelve drum sound slots and fills the first six with default sample
 * names. The other six keep an empty sample and voice 0.
 */
package app.sequencer.ui;

import java.util.ArrayList;

public class DrumPattern {
    public final ArrayList<DrumSound> sounds = new ArrayList<>();

    public static class DrumSound {
        public String sample = "";
        public int voice = 0;
    }

    public DrumPattern() {
        // initialize with 12 drum sounds
        for (int k = 0; k < 12; k++) {
            sounds.add(new DrumSound());
        }
        loadDefaults();
    }

    /**
     * Writes sample names only into slots 0 to 5, so at least six sounds must already be in the
     * list.
     */
    public void loadDefaults() {
        sounds.get(0).sample = "bd";
        sounds.get(1).sample = "sd";
        sounds.get(2).sample = "hh";
        sounds.get(3).sample = "hh";
        sounds.get(4).sample = "tom";
        sounds.get(5).sample = "tom";
    }
}
