/*
 * Edits single events in a Clip through undoable history actions, in one of two modes held in
 * dragParams.mode. onDragBy captures the selected cell and its starting value, and onScrollStart
 * turns the grid step into a pending delta. onScrollEnd clears dragParams and applies the delta:
 * mode 1 sets a new velocity, and mode 2 shifts the event's time within its step. onReset removes
 * the event under a tapped cell or inserts a note-on in an empty one. The clipboard methods act on
 * the columns in dragParams.indices, mapped to note numbers by adding 36.
 */
package app.editor.controller;

import app.config.Clip;
import app.config.EngineState;
import app.config.NameEvent;
import app.pattern.payload.IndexedBytes;
import app.pattern.payload.Payload;
import app.pattern.payload.PayloadStore;
import app.editor.command.ApplySequenceCommand;
import app.editor.command.DeleteIndicesAction;
import app.editor.command.EventValueAction;
import app.editor.command.InsertEventsAction;
import app.editor.command.RemoveEventsAction;
import app.editor.command.SelectionAction;
import app.editor.command.ShiftAction;
import app.sequencer.gesture.GestureState;
import app.pattern.grid.Cell;
import app.pattern.grid.ParamCell;
import app.sequencer.ui.SeqUtils;
import app.event.EventBase;
import app.event.NoteEvent;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VelocityTool extends AbstractDragTool {

    public interface Listener {
        void onMoveFinished();
        void onValue(float value);
        void onMove(float offsetX, float offsetY, float scale);
    }

    /**
     * Sets how many columns onReset accepts: 12 in sound mode, otherwise 6.
     */
    private final boolean isSoundMode;
    private Listener listener;
    /**
     * Velocity given to notes that onReset inserts.
     */
    private int noteVelocity = 127;
    /**
     * Starting value captured in onDragBy: the cell's base velocity in mode 1, or its time offset
     * in mode 2.
     */
    private int velocity = 120;
    /**
     * Pending change, computed in onScrollStart and applied in onScrollEnd.
     */
    private int delta = 0;
    private Clip track;
    private EngineState engine;

    /**
     * -1 means no track is selected, and onReset then does nothing.
     */
    private int selectedIndex = -1;

    public void setTrack(Clip track) {
        this.track = track;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


    private final float[] snapLevels =
            new float[]{0.25f, 0.5f, 0.75f, 1.0f};


    public VelocityTool(boolean isSoundMode) {
        this.isSoundMode = isSoundMode;
    }


    /**
     * Mode 1 uses the same velocity snapping as NoteDragTool. Mode 2 turns the step into ticks
     * (0.75 * step * spacing / 2) and clamps it so that offset + delta stays within -spacing/2 ..
     * spacing/2 - 1. Example: spacing 120, offset 10 and step 0.5 give 22, which lies within
     * -70..49.
     */
    @Override
    public void onScrollStart() {
        if(dragParams.mode == 1) {
            float stepX = 0.5f * getModel().getState().getGridStepX();
            float currentValue = velocity / 127f;
            float newValue = currentValue + stepX;
            newValue = Math.max(newValue, 0.1f);
            newValue = Math.min(newValue, 1f);
            newValue = snapToLevel(newValue);
            int newVelocity = (int) (newValue * 127);
            newVelocity = Math.min(newVelocity, 127);
            delta = newVelocity - velocity;
            dragParams.delta = delta;
            if(listener != null)
                listener.onValue(newVelocity / 127f);
        } else
        if(dragParams.mode == 2) {
            float stepX = 0.75f * getModel().getState().getGridStepX() * getViewport().getSync().spacing / 2;
            int value = (int) stepX;
            value =  Math.max(Math.min(value, getViewport().getSync().spacing / 2 - 1 - velocity), -(getViewport().getSync().spacing / 2) - velocity);
            delta = value;
            dragParams.delta = delta;
        }
    }

    /**
     * Reports 21 only when the selected cell has kind 1, otherwise 22.
     */
    @Override
    public int getCurrentMode() {
        Cell cell = getModel().getState().getSelectedNote();
        return cell != null && cell.getKind() == 1 ?
                21 : 22;
    }

    /**
     * dragParams is reset before anything else, so the drag display ends even when no cell is
     * selected. Time is step*spacing + offset, and the note number is column + 36. In mode 1,
     * velocity was captured from base, so base + delta equals the snapped value from
     * onScrollStart. Mode 2 shifts just that one event by delta.
     */
    @Override
    public void onScrollEnd() {
        dragParams.track = -1;
        dragParams.step = -1;
        dragParams.delta = 0;
        dragParams.active = false;

        ParamCell paramCell = (ParamCell) getModel().getState().getSelectedNote();
        if(paramCell != null) {
            int ppq = paramCell.step * getViewport().getSync().spacing + paramCell.offset;
            int track = toNoteNumber(paramCell.track);
            if (dragParams.mode == 1) {
                int newVelocity = paramCell.base + delta;
                EventValueAction action = new EventValueAction();
                action.setTarget(this.track);
                action.setRange(ppq, track);
                action.setNewValue(newVelocity);

                getHistory().execute(action);
                if(listener != null)
                    listener.onMoveFinished();
            }
            else
            if (dragParams.mode == 2) {

                SelectionAction action = new ShiftAction();
                action.setTarget(this.track);
                List<SeqUtils.EventRef> selection = new ArrayList<>(1);
                selection.add(new SeqUtils.EventRef(ppq, track));
                action.setSelection(selection);
                action.setDelta(delta);
                action.setShift(0);
                getHistory().execute(action);
            }
        }
    }

    /**
     * Acts only when the column is within numCols, a track is selected and the engine finds it. A
     * tapped cell (touch bit 1 is asserted) has its event removed. An empty spot gets a single
     * note-on on channel 1 with noteVelocity. Because columns stay below 12, the 36..47 note check
     * always passes there; only a negative row is rejected.
     */
    @Override
    public void onReset() {
        GestureState state = getModel().getState();
        ParamCell cell = (ParamCell) state.getSelectedNote();
        int numCols = isSoundMode ? 12 : 6;
        if(state.getColumn() >= 0 && state.getColumn() < numCols &&
                selectedIndex != -1) {
            NameEvent event = (NameEvent) engine.findTrackById(selectedIndex);
            if(event != null) {
                if (cell != null) {
                    Preconditions.check((state.getTouchState() & 1) != 0);

                    RemoveEventsAction action = new RemoveEventsAction();
                    action.setTarget(track);
                    action.setRange(cell.step * getViewport().getSync().spacing + cell.offset, toNoteNumber(cell.track));
                    getHistory().execute(action);
                } else {
                    int gridStep = state.getRow() * getViewport().getSync().spacing;
                    int noteNumber = toNoteNumber(state.getColumn());
                    if (gridStep >= 0 && 36 <= noteNumber && noteNumber < 48) {
                        NoteEvent noteEvent = new NoteEvent();
                        noteEvent.param = 144;
                        noteEvent.ppq = gridStep;
                        noteEvent.track = noteNumber;
                        noteEvent.velocity = noteVelocity;
                        noteEvent.channel = 1;
                        InsertEventsAction action = new InsertEventsAction();
                        action.setTarget(track);
                        List<EventBase> events = new ArrayList<>();
                        events.add(noteEvent);
                        action.setEvents(events);
                        getHistory().execute(action);
                    }
                }
            }
        }
    }

    /**
     * Selection gestures are ignored by this tool.
     */
    @Override
    public void onSelectionStart() {

    }

    @Override
    public void onSelectionEnd() {

    }

    /**
     * Marks dragParams active on the selected cell's track and step with a zero delta. It captures
     * base velocity in mode 1, which is also reported to the listener with the start point, or the
     * time offset in mode 2.
     */
    @Override
    public void onDragBy(float x, float y) {
        Preconditions.check(getModel().getState().getSelectedNote() != null);
        ParamCell noteCell = (ParamCell) getModel().getState().getSelectedNote();
        dragParams.track = noteCell.track;
        dragParams.step = noteCell.step;
        dragParams.delta = 0;
        dragParams.active = true;
        delta = 0;
        if (dragParams.mode == 1) {
            velocity = noteCell.base;
            if(listener != null) {
                GestureState state = getModel().getState();
                final float startX = state.getStartX();
                final float startY = state.getStartY();
                listener.onMove(startX, startY, velocity / 127f);
            }
        } else if (dragParams.mode == 2) {
            velocity = noteCell.offset;
        }
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Rounds up to the first level not below number. 0.1 becomes 0.25, so the lowest velocity mode
     * 1 can reach is 31.
     */
    float snapToLevel(float number) {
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
     * Every gesture callback branches on this mode, so it should not change between onDragBy and
     * onScrollEnd.
     */
    public void setMode(int mode) {
        dragParams.mode = mode;
    }

    /**
     * Column indices that the clipboard methods map to note numbers.
     */
    public void setValues(int[] values) {
        dragParams.indices = values;
    }


    /**
     * Engine used by onReset to look up the selected track; it must be set before taps arrive.
     */
    public void setEvents(EngineState engine) {
        this.engine = engine;
    }

    public void setController(Listener listener) {
        this.listener = listener;
    }

    /**
     * Column 0 maps to note 36.
     */
    private int toNoteNumber(int index) {
        return index + 36;
    }

    /**
     * Stores the whole clip's event bytes together with the selected columns as note numbers. A
     * null or empty selection clears the clipboard instead.
     */
    public void saveClipboard() {
        if(dragParams.indices == null) {
            PayloadStore.getInstance().setPayload(null);
        }
        else
        if(dragParams.indices.length == 0) {
            PayloadStore.getInstance().setPayload(null);
        }
        else {
            byte[] bytes = track.events.toBytes();
            int[] data = new int[dragParams.indices.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = toNoteNumber(dragParams.indices[i]);
            }
            IndexedBytes payload = new IndexedBytes(bytes, data, 1);
            PayloadStore.getInstance().setPayload(payload);
        }
    }

    /**
     * Deletes the events on the selected columns in one action; indices must be non-null here.
     */
    public void copyControls() {
        int[] data = new int[dragParams.indices.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = toNoteNumber(dragParams.indices[i]);
        }
        DeleteIndicesAction action = new DeleteIndicesAction(track, data);
        getHistory().execute(action);
    }


    public int getMode() {
        return dragParams.mode;
    }

    public DragParams getDragParams() {
        return dragParams;
    }

    /**
     * Returned by getDragParams, so callers see the same object that the gesture callbacks update.
     */
    private DragParams dragParams = new DragParams();


    /**
     * Applies a type 3 payload to the selected columns. Stride 1 inserts at the payload's own note
     * numbers, and stride 2 inserts at the selected ones; any other stride does nothing. The
     * command gets a copy of the bytes, not the stored array.
     */
    public void pasteClipboard() {
        Payload payload = PayloadStore.getInstance().getPayload();
        if (payload != null) {
            if (payload.getType() == 3) {
                IndexedBytes data = (IndexedBytes) payload;
                int[] selection = new int[dragParams.indices.length];
                for (int i = 0; i < selection.length; i++) {
                    selection[i] = toNoteNumber(dragParams.indices[i]);
                }
                byte[] clip = Arrays.copyOf(data.bytes, data.bytes.length);
                if (data.stride == 1) {
                    // shift
                    int[] insert = Arrays.copyOf(data.indices, data.indices.length);
                    ApplySequenceCommand command = new ApplySequenceCommand(track, clip, insert, selection);
                    getHistory().execute(command);
                } else
                if (data.stride == 2) {
                    // replace
                    int[] insert = Arrays.copyOf(selection, selection.length);
                    ApplySequenceCommand command = new ApplySequenceCommand(track, clip, insert, selection);
                    getHistory().execute(command);
                }
            }
        }
    }

}
