/*
 * Turns touch gestures on the current track's notes into undoable history actions. onDragBy picks
 * dragMode from the selected note (4 for velocity, 2 for move, 3 for resize). onScrollStart gives
 * live feedback while the finger moves, and onScrollEnd commits a move, a length change or a
 * velocity value. onReset adds a note on an empty cell or highlights the note under the tap.
 * commitNotes puts the highlighted notes into the shared PayloadStore as type 1. shiftNotes reads
 * them back, aligns them to the cursor row, nudges them until they stop overlapping and inserts
 * copies.
 */
package app.editor.controller;

import android.graphics.Rect;

import app.config.EventList;
import app.context.AudioEngine;
import app.pattern.payload.Payload;
import app.pattern.payload.PayloadStore;
import app.pattern.payload.TypedBytes;
import app.editor.command.EventValueAction;
import app.editor.command.InsertEventsAction;
import app.editor.command.ModifyLengthAction;
import app.editor.command.MoveEventsAction;
import app.editor.command.RemoveEventsAction;
import app.sequencer.gesture.GestureState;
import app.pattern.grid.Cell;
import app.pattern.grid.RangeCell;
import app.sequencer.ui.ParamEvents;
import app.sequencer.ui.SeqUtils;
import app.event.EventBase;
import app.event.NoteEvent;
import app.config.AppConfig;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NoteDragTool extends ComplexController {

    /**
     * Scratch list reused by addNoteAt's checks of the events at one time; it is cleared before
     * each use.
     */
    private List<EventBase> eventsAtTime = new ArrayList<>();

    /**
     * Velocity given to notes that onReset adds on empty cells.
     */
    private int defaultVelocity = 125;
    /**
     * Starting velocity captured from the note cell in onDragBy; adjustVelocity measures from it
     * and never changes it.
     */
    private int velocity = 120;
    /**
     * Difference between the snapped velocity and velocity; insertNote adds it to the cell's
     * stored value.
     */
    private int velocityOffset = 0;

    /**
     * Must stay ascending, because snapToLevel stops at the first level that is not below its
     * input.
     */
    private final float[] snapLevels =
            new float[]{0.25f, 0.5f, 0.75f, 1.0f};

    /**
     * Set through setDragging; in addNoteAt it turns on the single-event checks and makes the
     * next-note search ignore the note number.
     */
    private boolean dragging;

    /**
     * Half the horizontal grid step is added to velocity as a fraction of 127, clamped to 0.1..1
     * and rounded up to a snap level. Example: velocity 64 and grid step 0.2 give 0.504 + 0.1 =
     * 0.604, which snaps to 0.75; the new velocity is 95 and the offset is 31. Each call starts
     * again from the captured velocity, so repeated calls do not add up.
     */
    private void adjustVelocity() {
        float stepX = 0.5f * getModel().getState().getGridStepX();
        float currentValue = velocity / 127f;
        float newValue = currentValue + stepX;
        newValue = Math.max(newValue, 0.1f);
        newValue = Math.min(newValue, 1f);
        newValue = snapToLevel(newValue);
        int newVelocity = (int) (newValue * 127);
        newVelocity = Math.min(newVelocity, 127);
        velocityOffset = newVelocity - velocity;
        gestureState.delta = velocityOffset;
        if(listener != null)
            listener.onScale(newVelocity / 127f);
    }

    /**
     * Commits a velocity drag. The single highlighted cell gives the time (step times spacing) and
     * the note number (its track passed through the drag tool's shift). The new value is the
     * cell's start field, which holds the note's velocity, plus velocityOffset.
     */
    private void insertNote() {
        List<Cell> highlights = getModel().getState().getHighlightedNotes();
        Preconditions.check(highlights.size() == 1);
        // With zero or several highlights, nothing is written and the listener is not told the
        // gesture ended.
        if(highlights.size() == 1) {
            RangeCell cell = (RangeCell) highlights.get(0);
            int ppq = cell.step * getViewport().getSync().spacing;
            int noteNumber = getDragTool().shift(cell.track);

            EventValueAction action = new EventValueAction();
            action.setTarget(getTrack());
            action.setRange(ppq, noteNumber);
            action.setNewValue(cell.start + velocityOffset);
            getHistory().execute(action);
            if(listener != null) listener.onEnd();
        }
    }

    /**
     * Rounds up to the first level that is not below number; for example, 0.3 becomes 0.5 and 0.1
     * becomes 0.25. adjustVelocity clamps its input to at most 1 first.
     */
    private float snapToLevel(float number) {
        float result = snapLevels[0];
        for (int i = 0; i < snapLevels.length; i++) {
            if(number <= snapLevels[i]) {
                result = snapLevels[i];
                break;
            }
        }
        return result;
    }


    /**
     * Copies the highlighted notes to the shared clipboard. Each highlighted cell is resolved to
     * its note-on/note-off pair in the track, the events are cloned, sorted by ppq, serialized and
     * stored as type 1, which is the type shiftNotes accepts. With no highlight, the payload is
     * cleared instead.
     */
    public void commitNotes() {
        if(!getModel().getState().getHighlightedNotes().isEmpty()) {
            // get event copy
            ArrayList<SeqUtils.EventRef> rects = new ArrayList<>();
            NoteCollisions.collectPairedRects(
                    getModel().getState().getHighlightedNotes(),
                    getDragTool(),
                    getTrack().events.getEvents(),
                    rects, getViewport().getSync().spacing);

            List<EventBase> events = new ArrayList<>();
            SeqUtils.cloneEvents(
                    getTrack().events,
                    rects,
                    events);

            // Sorting puts the earliest event first, and shiftNotes aligns that event with the
            // cursor row.
            Collections.sort(events, EventBase.PPQ_COMPARATOR);
            Preconditions.check(events.size() > 0);

            AppConfig config = AudioEngine.getInstance().config.getGrid();
            // The grid resolution from the config is serialized along with the events.
            EventList eventList = new EventList(events, config.resolution);
            byte[] bytes = eventList.toBytes();
            TypedBytes data = new TypedBytes(bytes, 1);
            PayloadStore.getInstance().setPayload(data);
        } else {
            PayloadStore.getInstance().setPayload(null);
        }
    }

    /**
     * Pastes a type 1 payload at the cursor row. Other payload types, or no payload, are ignored.
     */
    public void shiftNotes() {
        Payload payload = PayloadStore.getInstance().getPayload();
        if (payload != null) {
            if(payload.getType() == 1) {
                TypedBytes data = (TypedBytes) payload;


                if(!getModel().isCursorVisible()) {
                    float scrollFraction = 0.3f;
                    getModel().setScrollFraction(scrollFraction);
                }

                ByteBuffer buffer = ByteBuffer.wrap(data.bytes);
                // The buffer is read in little-endian order before EventList parses it.
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                EventList eventList = new EventList();
                eventList.readFrom(buffer);

                List<EventBase> list = eventList.getEvents();

                // Shifts rows so the first event lands on the cursor row. Example: cursor row 8,
                // first ppq 480 and spacing 120 give 8 - 480/120 = 4.
                int rowOffset = getModel().getState().getRow() - list.get(0).ppq / getViewport().getSync().spacing;
                List<Cell> notes = toCells(list, rowOffset);

                // step/track offsets tried in turn until the notes no longer overlap
                int[] delta = new int[]{
                        0, 0, 1, -2, 0, -1, 1, 1, 2, -1};

                // The pairs add up, because each try moves the already-moved cells. The positions
                // tried, as (steps, tracks), are (0,0), (1,-2), (1,-3), (2,-2) and (4,-3).
                int deltaX = 0, deltaY = 0;
                boolean valid = false;

                // Cells already on the layout, which the moved notes must not overlap.
                ArrayList<Cell> trackCells = new ArrayList<>();
                getItemLayout().collectCells(trackCells);

                // If all five positions overlap, valid stays false and nothing is pasted.
                for (int i = 0; i < delta.length; i +=2) {
                    deltaX += delta[i];
                    deltaY += delta[i + 1];
                    for (Cell note : notes) {
                        note.step += delta[i];
                        note.track += delta[i + 1];
                    }
                    if(!NoteCollisions.overlaps(notes, trackCells)) {
                        valid = true;
                        break;
                    }
                }

                if(valid) {
                    // shift notes
                    List<EventBase> clone = new ArrayList<>();
                    // Copies get the accumulated shifts: deltaY is added to the note number and
                    // rowOffset + deltaX whole steps of spacing to the ppq. The on and off events
                    // of a note share a track, so they move together.
                    for (EventBase event: list) {
                        EventBase copy = event.clone();
                        copy.track = event.track + deltaY;
                        copy.ppq = event.ppq + (rowOffset + deltaX) * getViewport().getSync().spacing;
                        clone.add(copy);
                    }

                    // drop events out of range
                    List<EventBase> trash = new ArrayList<>();
                    // Notes shifted outside note numbers 36..96 are dropped. They are gathered
                    // first and removed afterwards, so clone is not changed while it is being
                    // iterated.
                    for (EventBase event: clone) {
                        NoteEvent note = (NoteEvent) event;
                        int track = note.track;
                        if(!(track >= 36 && track < 97)) {
                            trash.add(note);
                        }
                    }
                    for (EventBase event: trash) {
                        clone.remove(event);
                    }
                    // insert copy
                    InsertEventsAction action = new InsertEventsAction();
                    action.setTarget(getTrack());
                    action.setEvents(clone);
                    getHistory().execute(action);
                }
            }
        }
    }

    /**
     * Moves the highlighted notes by the gesture. The Y gesture counts rows and becomes ticks by
     * multiplying by spacing; the X gesture passes through unchanged. ResizeLimiter.moveRange
     * limits both. The action takes minDeltaPpq as the time offset and maxDeltaPpq as the value
     * offset, and it runs only when the range is valid and at least one of the two is nonzero.
     */
    protected void dragNotes() {
        ArrayList<SeqUtils.EventRef> rects = new ArrayList<>();
        NoteCollisions.addRects(getModel().getState().getHighlightedNotes(), getDragTool(),
                rects, getViewport().getSync().spacing);

        int deltaUnits = getGestureY();
        int deltaTicks = deltaUnits * getViewport().getSync().spacing;

        int deltaPpq = getGestureX();
        ResizeLimiter.ResizeRange range = ResizeLimiter.moveRange(
                getTrack(), rects,
                deltaTicks, deltaPpq);

        if(range.valid &&
                (range.minDeltaPpq != 0 || range.maxDeltaPpq != 0)) {
            MoveEventsAction action = new MoveEventsAction();
            action.setTarget(getTrack());
            action.setSelection(rects);
            action.setTimeOffset(range.minDeltaPpq);
            action.setValueOffset(range.maxDeltaPpq);
            getHistory().execute(action);
        }
    }

    /**
     * Changes note length by the vertical gesture. Example: 2 rows at spacing 120 ask for 240
     * ticks, with one spacing passed as the length limit. The limiter's deltaPpq, not the request,
     * is what gets applied, and only when the result is valid.
     */
    protected void slideNotes() {
        ArrayList<SeqUtils.EventRef> rects = new ArrayList<>();
        NoteCollisions.addRects(getModel().getState().getHighlightedNotes(), getDragTool(),
                rects, getViewport().getSync().spacing);
        int deltaUnits = getGestureY();
        int deltaTicks = deltaUnits * getViewport().getSync().spacing;
        int step = getViewport().getSync().spacing;
        int lengthLimit = step;
        ResizeLimiter.ResizeResult result = ResizeLimiter.limitResize(getTrack(), rects,
                deltaTicks, lengthLimit);
        if(result.valid) {
            ModifyLengthAction action = new ModifyLengthAction();
            action.setTarget(getTrack());
            action.setSelection(rects);
            action.setDelta(result.deltaPpq);
            getHistory().execute(action);
        }
    }

    /**
     * Resolves the highlights to event pairs the same way commitNotes does and removes them all in
     * one undoable action.
     */
    public void removeNotes() {
        Preconditions.check(getModel().getState().getHighlightedNotes().size() >= 1);
        ArrayList<SeqUtils.EventRef> rects = new ArrayList<>();
        NoteCollisions.collectPairedRects(
                getModel().getState().getHighlightedNotes(),
                getDragTool(),
                getTrack().events.getEvents(),
                rects, getViewport().getSync().spacing);

        RemoveEventsAction action = new RemoveEventsAction();
        action.setTarget(getTrack());
        action.setRanges(rects);
        getHistory().execute(action);
    }

    public void setDragging(boolean value) {
        dragging = value;
    }

    /**
     * Live feedback by dragMode. Mode 1 resizes the frame, collects the notes in view and
     * refreshes the menu actions. Modes 2 and 3 use the inherited move and resize handlers. Mode 4
     * recomputes the velocity offset.
     */
    @Override
    public void onScrollStart() {
        if(dragMode == 1) {
            handleResizeFrame();
            getModel().collectNotesInView();
            updateDragging(false);
            listener.onRefresh();
        }
        else
        if(dragMode == 2) {
            handleMoveSelectedContent();
        }
        else
        if(dragMode == 3) {
            handleResizeSelectedContent();
        }
        else
        if(dragMode == 4) {
            adjustVelocity();

        }
    }

    /**
     * Outside an active interaction, reports 21 when a note is selected and 22 when none is.
     */
    @Override
    public int getCurrentMode() {
        if(isInteractionActive()) {
            return super.getCurrentMode();
        } else {
            Cell selectedNote = getModel().getState().getSelectedNote();
            return selectedNote != null ? 21 : 22;
        }
    }

    /**
     * Commits the gesture. Mode 4 clears the delta display and writes the velocity. Modes 2 and 3
     * commit only while the pointer is still down and the gesture has moved. The hit rect is
     * updated first so it follows the notes: mode 2 offsets it on both axes, and mode 3 only moves
     * its bottom edge.
     */
    @Override
    public void onScrollEnd() {
        if(dragMode == 4) {
            // Clearing the display delta first does not affect insertNote, which reads
            // velocityOffset.
            gestureState.delta = 0;
            gestureState.deltaActive =false;

            insertNote();
        } else
        if(dragMode != 1) {
            getSequencer().setDragOffsetDisplayType(0);
            if (isPointerDown() && (getGestureX() != 0 || getGestureY() != 0)) {
                if (dragMode == 2) {
                    if (isInteractionActive()) {
                        Rect rect = getModel().getState().getHitRect();
                        Preconditions.check(rect != null);
                        rect.offset(getGestureX(), getGestureY());
                        getModel().getState().setHitRect(rect);
                    }
                    dragNotes();
                } else
                if (dragMode == 3) {
                    if (isInteractionActive()) {
                        Rect rect = getModel().getState().getHitRect();
                        Preconditions.check(rect != null);
                        rect.bottom += getGestureY();
                        getModel().getState().setHitRect(rect);
                    }
                    slideNotes();
                }
            }
        }
    }

    /**
     * Handles a tap. Outside an interaction, taps on columns outside 0..60 are ignored. An empty
     * cell gets a new note at its row's time; a tapped note becomes highlighted and the menu
     * actions are refreshed.
     */
    @Override
    public void onReset() {
        if(isInteractionActive()) {
            super.onReset();
        }
        else {
            if(!(getModel().getState().getColumn() >= 0 && getModel().getState().getColumn() < 61)) {
                return;
            }
            Cell selectedNote = getModel().getState().getSelectedNote();
            if (selectedNote == null) {
                int gridStep = getModel().getState().getRow() * getViewport().getSync().spacing;
                int noteNumber = getDragTool().shift(getModel().getState().getColumn());

                AppConfig config = AudioEngine.getInstance().config.getGrid();
                // Two subdivisions minus one tick. Example: 480 ticks per beat and subdivision 4
                // give 480/4*2 - 1 = 239.
                int length = config.ticksPerBeat / config.subdivision * 2 - 1;
                addNoteAt(gridStep, noteNumber, defaultVelocity, length);
            } else {
                // show menu
                finishGesture();
                getModel().addHighlight(selectedNote);
                updateDragging(false);
                listener.onRefresh();
            }
        }
    }

    @Override
    public void onSelectionEnd() {
        if(isInteractionActive()) {
            super.onSelectionEnd();
        }
    }


    /**
     * Rebuilds the menu action lists: remove appears whenever notes are highlighted, and cut, copy
     * and paste only when the parameter (not the field) is true.
     */
    @Override
    protected void updateDragging(boolean dragging) {
        primaryIds.clear();
        secondaryIds.clear();
        if(getModel().getState().getHighlightedNotes().size() > 0) {
            primaryIds.add(R.id.action_remove);
        }
        if(dragging) {
            secondaryIds.add(R.id.action_cut);
            secondaryIds.add(R.id.action_copy);
            secondaryIds.add(R.id.action_paste);
        }
    }

    /**
     * Inserts a note-on (144) and note-off (128) pair at time, ending before the next note. With
     * the dragging field set, the next note is any note after time; otherwise it is the next note
     * with the same number. The end is the earlier of one tick before that note and time + length.
     * Example: time 0, length 239 and a next note at 120 give an end of 119.
     */
    public void addNoteAt(int time, int noteNumber, int velocity, int length) {
        List<EventBase> events = getTrack().events.getEvents();
        // These checks only assert that at most one event sits at time, and that if one does, it
        // is a note-on followed by its note-off on the same track.
        if(dragging) {
            eventsAtTime.clear();
            SeqUtils.collectAtTime(events, time, eventsAtTime);
            Preconditions.check(eventsAtTime.size() <= 1);
            if(eventsAtTime.size() == 1) {
                Preconditions.check(eventsAtTime.get(0).eventType == 1);
                NoteEvent last = (NoteEvent) eventsAtTime.get(0);
                Preconditions.check(last.param == 144);
                NoteEvent off = ParamEvents.findNextOnTrack(events, last);
                Preconditions.check(off.param == 128);
            }
        }

        NoteEvent next = dragging ?
                ParamEvents.findAfterTime(events, time):
                ParamEvents.findAfter(events, time, noteNumber);
        int end = 0;
        if(next != null) {
            Preconditions.check(next.param == 144);
            end = next.ppq - 1;
            Preconditions.check(end > 0);
        }
        else {
            end = time + length;
        }
        end = Math.min(end, time + length);
        InsertEventsAction action = new InsertEventsAction();
        action.setTarget(getTrack());
        action.setCount(10);
        List<EventBase> list = new ArrayList<>();
        NoteEvent noteOn = new NoteEvent();
        noteOn.slot = -1;
        noteOn.ppq = time;
        noteOn.velocity = velocity;
        noteOn.param = 144;
        noteOn.track = noteNumber;
        noteOn.channel = 0;
        list.add(noteOn);

        NoteEvent noteOff = new NoteEvent();
        noteOff.slot = -1;
        noteOff.velocity = 0;
        noteOff.param = 128;
        noteOff.track = noteNumber;
        noteOff.ppq = end;
        noteOff.channel = 0;
        list.add(noteOff);
        action.setEvents(list);
        getHistory().execute(action);
    }

    /**
     * Makes one RangeCell per note-on, paired with the next event on its track. track is unshifted
     * to a column, step is ppq/spacing + rowOffset, end is the length in steps and start holds
     * velocity. Example: on at 480, off at 719, spacing 120 and rowOffset 4 give step 8 and end
     * (719 - 480 + 1)/120 = 2. Off events make no cells.
     */
    private List<Cell> toCells(List<EventBase> events, int rowOffset) {
        List<Cell> notes = new ArrayList<>();
        for (EventBase item: events) {
            Preconditions.check(item.eventType == 1);
            NoteEvent event = (NoteEvent) item;
            if(event.param == 144) {
                NoteEvent off = ParamEvents.findNextOnTrack(events, event);
                Preconditions.check(off != null);
                Preconditions.check(off.param == 128);
                int trackIndex = getDragTool().unshift(item.track);
                RangeCell cell = new RangeCell();
                cell.track = trackIndex;
                cell.step = item.ppq / getViewport().getSync().spacing + rowOffset;
                cell.end = (off.ppq - event.ppq + 1) / getViewport().getSync().spacing;
                cell.start = event.velocity;
                notes.add(cell);
            }
        }
        return notes;
    }

    @Override
    protected boolean isSnapEnabled() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Starts a drag outside an interaction. The selected note is highlighted if it is not already.
     * dragMode is then chosen in priority order: 4 when canDuplicateItem, else 2 when
     * isDragAllowed, else 3 when canResizeItem. If none applies, dragMode keeps its old value.
     * Mode 4 captures the cell's velocity and sends the gesture start point to the listener.
     */
    @Override
    public void onDragBy(float x, float y) {
        if(isInteractionActive()) {
            super.onDragBy(x, y);
        }
        else {
            RangeCell noteCell = (RangeCell) getModel().getState().getSelectedNote();
            Preconditions.check(noteCell != null);
            GestureState state = getModel().getState();
            if (noteCell != null) {
                if (!getModel().getState().getHighlightedNotes().contains(noteCell)) {
                    finishGesture();
                    getModel().addHighlight(noteCell);
                    updateDragging(false);
                    listener.onRefresh();
                }
                if (canDuplicateItem()) {
                    dragMode = 4;
                    gestureState.delta = 0;
                    gestureState.deltaActive = true;
                    velocityOffset = 0;
                    velocity = noteCell.start;
                    if(listener != null) {
                        final float startX = state.getStartX();
                        final float startY = state.getStartY();
                        listener.onDragOffset(startX, startY,
                                velocity / 127f);
                    }
                } else if (isDragAllowed(x, y)) {
                    dragMode = 2;
                } else if (canResizeItem()) {
                    dragMode = 3;
                }
            }
        }
    }

}
