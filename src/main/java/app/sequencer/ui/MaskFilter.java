/*
 * An events listener that, on each update, appends every event whose slot equals the current key
 * and whose type shares a bit with the mask. Loads are ignored. Call setKey before updates, since
 * key starts at 0.
 */
package app.sequencer.ui;

import app.effect.EventsListener;
import app.event.EventBase;

import java.util.List;

public class MaskFilter implements EventsListener {
    private final int mask;
    private int key;

    public MaskFilter(int eventTypeMask) {
        mask = eventTypeMask;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public void onEventsLoaded(List<EventBase> events) {
    }

    @Override
    public void onEventsUpdated(List<EventBase> events, List<EventBase> eventsAdded) {
        int i;
        EventBase ev;
        for (i = 0; i < events.size(); i++) {
            ev = events.get(i);
            // The slot is compared first, so type bits are checked only for events in the selected
            // slot.
            if (ev.slot != key) continue;
            if (0 != (ev.eventType & mask)) {
                eventsAdded.add(ev);
            }
        }
    }
}
