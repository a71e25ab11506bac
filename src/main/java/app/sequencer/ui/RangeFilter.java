/*
 * An events listener that, on each update, appends events that pass three tests. The type must
 * share a bit with the mask, the slot must be the key of some range, and ppq must fall in a window
 * of width ticks starting at some range's start. Loads are ignored.
 */
package app.sequencer.ui;

import app.effect.EventsListener;
import app.event.EventBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RangeFilter implements EventsListener {
    private final int mask;
    private final List<SeqUtils.Range> ranges;
    private final Set<Integer> keys;
    /**
     * Starts at 0, which makes every window empty until setWidth is called.
     */
    private int width;

    public RangeFilter(List<SeqUtils.Range> ranges, int eventTypeMask) {
        this.ranges = ranges;
        mask = eventTypeMask;
        keys = new HashSet<>();
        for (SeqUtils.Range range : ranges) {
            keys.add(range.key);
        }
    }

    public void setWidth(int value) {
        width = value;
    }

    @Override
    public void onEventsLoaded(List<EventBase> events) {
    }

    @Override
    public void onEventsUpdated(List<EventBase> events, List<EventBase> eventsAdded) {
        int i, k;
        EventBase ev;
        for (i = 0; i < events.size(); i++) {
            ev = events.get(i);
            if (0 == (ev.eventType & mask)) continue;
            if (!keys.contains(ev.slot)) continue;
            for (k = 0; k < ranges.size(); k++) {
                int start = ranges.get(k).start;
                // The window is half-open: with start 96 and width 24, ppq 96 to 119 pass. An
                // event inside several windows is added once per window.
                if (start <= ev.ppq && ev.ppq < start + width) {
                    eventsAdded.add(ev);
                }
            }
        }
    }
}
