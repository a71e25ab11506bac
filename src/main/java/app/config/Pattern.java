/*
 * Ties a pattern id to its clip list and its owning Sequencer. The id doubles as the slot key in
 * each section's slotValues, so getValue and setValue read and write the selected clip index for
 * the Sequencer's current section.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

public class Pattern {
    public final int id; // идентификатор паттерна
    public List<Event> clips = new ArrayList<>(); // клипы этого паттерна (состоят из событий)

    private final Sequencer sequencer; // владелец треков

    public Pattern(int id, Sequencer sequencer) {
        this.id = id;
        this.sequencer = sequencer;
    }

    public void setValue(int value) {
        // Goes through the current section. A missing section ignores the write, and nothing is
        // rebuilt.
        sequencer.setParam(id, value);
    }

    public int getValue() {
        return sequencer.getParam(id);
    }

    public Sequencer getSequencer() {
        return sequencer;
    }

    public Sequence getEngine() {
        return sequencer.getEngine();
    }
}
