package midi;

import midi.event.MidiEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Events in tick order; events on the same tick keep the order they were added in.
 */
public class MidiTrack {

    private final List<MidiEvent> events = new ArrayList<>();

    public List<MidiEvent> getEvents() {
        return events;
    }

    public void addEvent(MidiEvent event) {
        int index = events.size();
        while (index > 0 && events.get(index - 1).getTick() > event.getTick()) {
            index--;
        }
        events.add(index, event);
    }
}
