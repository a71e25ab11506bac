/*
 * Inserts a list of events into a track. The track's events are snapshotted first, so the
 * inherited undo can restore them. The listener code sent on execute is the count field, 2 unless
 * setCount changes it.
 */
package app.editor.command;

import app.config.Track;
import app.event.EventBase;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;
import java.util.ArrayList;
import java.util.List;

public class InsertEventsAction extends SnapshotAction {

    private List<EventBase> events;
    private List<EventRef> ranges;
    private int count;

    public InsertEventsAction() {
        super(0, "insert events");
        ranges = new ArrayList<>(5);
        count = 2;
    }

    public void setEvents(List<EventBase> events) {
        this.events = events;
        // Each event's ppq and track is copied into ranges here; calling setEvents again appends
        // to the same list.
        for (EventBase event : this.events) {
            ranges.add( new EventRef(event.ppq, event.track) );
        }
    }

    @Override
    public void undo() {
        super.undo();
    }

    public void setCount(int count) {
        this.count = count;
    }

    //region Helpers

    public void setTarget(Track target) {
        this.target = target;
    }
    //endregion

    @Override
    public void execute() {
        // The snapshot is taken on every execute, so a redo records the state it changes.
        snapshot = target.events.toBytes();
        SeqUtils.insertEvents(target.events, events);
        target.notifyListeners(count, events, null);
    }
}
