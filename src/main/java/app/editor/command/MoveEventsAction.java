/*
 * Moves the selected notes and their end events by a time offset and a track offset. The track's
 * events are snapshotted first for the inherited undo. Callers set target, selection and offsets
 * before execute. Listeners get code 4 with a Selection built from the selection refs and the
 * found start events.
 */
package app.editor.command;

import app.util.Preconditions;
import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;
import app.sequencer.ui.ParamEvents;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;
import app.sequencer.ui.Selection;
import java.util.ArrayList;
import java.util.List;

public class MoveEventsAction extends SnapshotAction {

    protected int timeOffset;
    protected int valueOffset;
    protected List<EventRef> selection;

    // region Lifecycle
    public MoveEventsAction() {
        super(4, "move events");
    }
    //endregion

    //region Lifecycle
    @Override
    public void execute() {
        snapshot = target.events.toBytes();

        List<EventBase> events = new ArrayList<>();
        List<EventBase> noteEvents = new ArrayList<>(10);
        SeqUtils.lookupEvents(target.events, this.selection, noteEvents);
        // Each selected event must have param 144, and the next event on its track must have param
        // 128. Both the start and that end are moved, so the note keeps its duration.
        for (EventBase event : noteEvents) {
            Preconditions.check(event.eventType == 1);
            NoteEvent noteOn = (NoteEvent) event;
            Preconditions.check(noteOn.param == 144);
            NoteEvent noteOff = ParamEvents.findNextOnTrack(target.events.getEvents(), noteOn);
            Preconditions.check(noteOff != null);
            Preconditions.check(noteOff.param == 128);
            events.add(noteOn);
            events.add(noteOff);
        }
        // Only a time change needs the remove and re-add through addEvent. A track-only move is
        // applied in place; for example, time 0 and value 2 just adds 2 to each event's track.
        if (this.timeOffset != 0) {
            for (EventBase event : events) {
                // The event is removed before its ppq changes and added back afterwards.
                target.events.getEvents().remove(event);
                event.ppq += this.timeOffset;
                event.track += this.valueOffset;
                target.events.addEvent(event);
            }
        } else {
            for (EventBase event : events) {
                event.track += this.valueOffset;
            }
        }
        // The Selection pairs the original refs with the event objects, which now carry their new
        // positions.
        Selection sel = new Selection(this.selection, noteEvents);
        target.notifyListeners(4, sel, null);
    }
    //endregion

    //region Undo
    @Override
    public void undo() {
        super.undo();
    }
    //endregion

    //region Helpers
    public void setTarget(Track target) {
        this.target = target;
    }

    public void setValueOffset(int valueOffset) {
        this.valueOffset = valueOffset;
    }

    public void setSelection(List<EventRef> selection) {
        this.selection = selection;
    }


    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }
    //endregion
}
