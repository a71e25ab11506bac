/*
 * Shifts the selected events by delta in time and by shift in track. It keeps references to the
 * moved events, so undo subtracts the same amounts instead of restoring a snapshot. Listeners get
 * code 4 with a Selection in both directions.
 */
package app.editor.command;

import app.util.Preconditions;
import app.event.EventBase;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;
import app.sequencer.ui.Selection;
import java.util.ArrayList;
import java.util.List;

public class ShiftAction extends SelectionAction {

    private List<EventBase> events;
    private List<EventRef> savedRanges;

    // region Lifecycle

    public ShiftAction() {
        super(3);
        events = new ArrayList<>();
        savedRanges = new ArrayList<>();
    }
    //endregion

    //region Execution
    @Override
    public void execute() {
        // Both lists are reset, so a redo starts from a fresh lookup and an empty savedRanges.
        events.clear();
        savedRanges.clear();
        SeqUtils.lookupEvents(target.events, this.selection, events);
        for (EventBase event : events) {
            event.ppq += delta;
            event.track += shift;
        }
        // Only a time change needs each event removed and added back through addEvent; a
        // track-only shift stays in place.
        if (this.delta != 0) {
            for (EventBase event : events) {
                target.events.getEvents().remove(event);
                target.events.addEvent(event);
            }
        }
        Selection sel = new Selection(selection, events);
        target.notifyListeners(4, sel, null);
    }
    //endregion

    //region Undo
    @Override
    public void undo() {
        // undo requires savedRanges to be empty, which holds right after execute because execute
        // clears it.
        Preconditions.check(savedRanges.isEmpty());
        for (EventBase event : events) {
            // Each event's shifted position is saved before reverting, so the undo Selection
            // refers to where the events were while shifted.
            EventRef range = new EventRef(event.ppq, event.track);
            savedRanges.add(range);
            event.ppq -= delta;
            event.track -= shift;
        }
        if (this.delta != 0) {
            for (EventBase event : events) {
                target.events.getEvents().remove(event);
                target.events.addEvent(event);
            }
        }
        Selection sel = new Selection(savedRanges, events);
        target.notifyListeners(4, sel, null);
    }
    //endregion
}
