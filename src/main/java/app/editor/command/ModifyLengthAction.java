/*
 * Lengthens or shortens the selected notes by moving each note's matching end event by delta
 * ticks. The track's events are snapshotted first for the inherited undo. Callers set target,
 * selection and delta before execute.
 */
package app.editor.command;

import app.util.Preconditions;
import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;
import app.sequencer.ui.ParamEvents;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModifyLengthAction extends SnapshotAction {

    private int delta;
    private List<EventRef> selection;

    // region Lifecycle

    public ModifyLengthAction() {
        super(5, "modify events length");
    }
    //endregion

    //region Execution
    private void applyLength(int delta) {
        snapshot = target.events.toBytes();

        List<EventBase> noteEvents = new ArrayList<>();
        // lookupEvents fills noteEvents with the events that match the selection refs.
        SeqUtils.lookupEvents(target.events, this.selection, noteEvents);


        // All end events are found before any is moved, so the list is not reordered while
        // findNextOnTrack is still searching it.
        List<EventBase> noteOffEvents = new ArrayList<>(10);
        // Every selected event must have eventType 1 and param 144, and must have a later event
        // with param 128 on its track, found by findNextOnTrack; the checks run before anything
        // changes.
        for (EventBase event : noteEvents) {
            Preconditions.check(event.eventType == 1);
            NoteEvent noteOn = (NoteEvent) event;
            Preconditions.check(noteOn.param == 144);
            NoteEvent noteOff = ParamEvents.findNextOnTrack(target.events.getEvents(), noteOn);
            Preconditions.check(noteOff != null);
            Preconditions.check(noteOff.param == 128);
            noteOffEvents.add(noteOff);
        }

        // Each end event is removed and added back through addEvent with its new ppq; for example,
        // with delta 48 an end at ppq 96 moves to 144.
        for (EventBase event : noteOffEvents) {
            event.ppq += delta;
            target.events.getEvents().remove(event);
            target.events.addEvent(event);
        }
        noteEvents.addAll(noteOffEvents);
        // Starts and ends are merged and sorted by ppq, so listeners get them in time order.
        Collections.sort(noteEvents, EventBase.PPQ_COMPARATOR);
        target.notifyListeners(3, noteEvents, null);
    }
    //endregion

    //region Lifecycle
    @Override
    public void execute() {
        applyLength(this.delta);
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

    public void setSelection(List<EventRef> selection) {
        this.selection = selection;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }
    //endregion
}
