/*
 * Changes the velocity of one note event in a track, found by its ppq and track through findEvent,
 * and puts the earlier velocity back on undo. Callers set target, range and new value before
 * execute. Execute records the old velocity, so undo must follow it.
 */
package app.editor.command;

import app.util.Preconditions;
import app.config.EventList;
import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;

public class EventValueAction extends Action {

    private Track target;
    private int oldValue, newValue;
    private EventRef range;

    public EventValueAction() {
        super(300);
    }

    @Override
    public void undo() {
        EventList eventList = target.events;
        EventBase eventBase = SeqUtils.findEvent(eventList.getEvents(), range.ppq, range.track);
        // Only an event with eventType 1 is cast to NoteEvent; the check guards the cast.
        Preconditions.check(eventBase.eventType == 1);
        NoteEvent note = (NoteEvent) eventBase;
        note.velocity = oldValue;
        target.notifyListeners(0x8, note, null);
    }

    public void setTarget(Track target) {
        this.target = target;
    }

    public void setNewValue(int newValue) {
        this.newValue = newValue;
    }

    public void setRange(EventRef range) {
        this.range = range;
    }

    @Override
    public void execute() {
        EventList eventList = target.events;
        EventBase eventBase = SeqUtils.findEvent(eventList.getEvents(), range.ppq, range.track);
        Preconditions.check(eventBase.eventType == 1);
        NoteEvent note = (NoteEvent) eventBase;
        // The old velocity is captured on every execute, so a redo after undo records the restored
        // value again.
        oldValue = note.velocity;
        note.velocity = newValue;
        target.notifyListeners(0x8, note, null);
    }

    /**
     * Wraps the ppq and track pair in a new EventRef and stores it as the range.
     */
    public void setRange(int ppq, int track) {
        setRange(new EventRef(ppq, track));
    }
}
