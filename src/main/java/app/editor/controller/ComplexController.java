/*
 * Turns touch-state bits and DragState flags into note moves, note resizes and selection-frame
 * resizes on a grid. onDragBy starts a gesture: it resets the snapped offsets and the tick counter
 * and picks dragMode. The handle* methods snap the current offset to the grid. Only when the
 * snapped value changes do they re-run collision checks and publish the offset and its validity
 * into gestureState. onSelectionEnd and onReset rebuild the hit rectangle from the selected note
 * or the cursor, then call the subclass's updateDragging; tickCount parity picks the path in
 * onReset.
 */
package app.editor.controller;

import android.graphics.Rect;
import android.util.Log;

import app.config.Track;
import app.pattern.grid.Cell;
import app.sequencer.ui.Shifter;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class ComplexController extends BaseController {

    public interface Listener {
        void onDragOffset(float dx, float dy, float dz);
        void onEnd();
        void onScale(float scale);
        void onRefresh();
    }





    protected Listener listener;

    /**
     * Last snapped offset that was published. The handlers compare against it, so collision scans
     * and gesture updates run only when the offset crosses a grid step. onDragBy resets it to 0.
     */
    protected int snappedX = 0;
    protected int snappedY = 0;
    /**
     * Its parity drives onReset. It is set to 1 by onSelectionEnd, onDragBy and a reset without
     * touch, and incremented by a reset with touch.
     */
    protected int tickCount = 0;
    /**
     * Filled by NoteCollisions.computeBounds. setSelectedItems reads the same four-slot layout as
     * left, top, right, bottom.
     */
    protected int[] selectionBox = new int[4];
    /**
     * Passed to clampOffset together with the selection box, then read as the x and y offset to
     * snap.
     */
    protected float[] dragDelta = new float[2];


    /**
     * Reused buffer holding every layout cell. It is cleared before each collectCells call so
     * collision checks never see cells from an earlier step.
     */
    protected List<Cell> allItems = new ArrayList<>(32);

    protected DragState gestureState = new DragState();


    protected List<Integer> primaryIds = new ArrayList<>();
    protected List<Integer> secondaryIds = new ArrayList<>();

    /**
     * Snapshot of the hit rectangle taken when a frame resize starts, so edges are offset from
     * fixed values rather than accumulating.
     */
    protected Rect originBounds;
    /**
     * -1 means no mode was chosen. onDragBy sets 1 for a frame resize and 2 or 3 for the other
     * drags.
     */
    protected int dragMode = -1;

    protected Shifter dragTool;

    private Track track;


    protected void handleMoveSelectedContent() {
        List<Cell> selectedItems = getModel().getState().getHighlightedNotes();
        // Without highlighted notes there is nothing to move, and the snapped offsets stay as they
        // were.
        if (selectedItems.isEmpty()) {
            return;
        }

        boolean alignToGrid = isSnapEnabled();

        NoteCollisions.computeBounds(selectedItems, alignToGrid, selectionBox);

        NoteCollisions.clampOffset(
                getModel().getState().getGridStepX(),
                getModel().getState().getGridStepY(),
                getViewport().getColumnCount(),
                getViewport().getRowCount(),
                selectionBox, dragDelta
        );




        int deltaSnapX = NoteCollisions.roundToInt(dragDelta[0]);
        int deltaSnapY = NoteCollisions.snapToGrid(getViewport(), dragDelta[1]);

        // Consecutive events that snap to the same offset skip the full collision scan and the
        // view updates.
        if ((deltaSnapX != snappedX) || (deltaSnapY != snappedY)) {

            snappedX = deltaSnapX;
            snappedY = deltaSnapY;

            allItems.clear();
            getItemLayout().collectCells(allItems);


            // The offset is published even when it collides, but gestureState is then marked
            // inactive.
            boolean isCollision = NoteCollisions.collidesWithOffset(selectedItems, allItems, deltaSnapX, deltaSnapY, alignToGrid);



            getSequencer().setDragOffsetDisplayType(1);
            setGestureActive(!isCollision);
            setGestureX(deltaSnapX);
            setGestureY(deltaSnapY);
        }
    }


    protected void handleResizeFrame() {

        Rect workingSelection = getModel().getState().getHitRect();
        Preconditions.checkArgument(workingSelection != null);
        if (workingSelection == null) {
            return;
        }


        // Touch bit 8 picks which corner moves: when set, the left and top edges move; when clear,
        // the right and bottom edges move.
        boolean resizeFromLeft = (getModel().getState().getTouchState() & 8) != 0;

        float deltaY = getModel().getState().getGridStepX();
        float deltaX = getModel().getState().getGridStepY();

        int snapDeltaX = NoteCollisions.roundToInt(deltaY);
        int snapDeltaY = NoteCollisions.snapToGrid(getViewport(), deltaX);

        if ((snapDeltaX != snappedX) || (snapDeltaY != snappedY)) {

            snappedX = snapDeltaX;
            snappedY = snapDeltaY;

            // Edges are offset from originBounds, captured in onDragBy, so the result depends only
            // on the total snapped offset.
            if (resizeFromLeft) {
                workingSelection.left = originBounds.left + snapDeltaX;
                workingSelection.top = originBounds.top + snapDeltaY;
            } else {
                workingSelection.right = originBounds.right + snapDeltaX;
                workingSelection.bottom = originBounds.bottom + snapDeltaY;
            }

            // Keeps the frame at least one column wide and one row tall. For example, with origin
            // left 4 and right 6, a left-edge offset of +3 puts left at 7, so right is raised to
            // 8.
            workingSelection.right = Math.max(workingSelection.right, workingSelection.left + 1);
            workingSelection.bottom = Math.max(workingSelection.bottom, workingSelection.top + 1);
        }


    }


    protected void handleResizeSelectedContent() {

        List<Cell> selectedItems = getModel().getState().getHighlightedNotes();
        if (selectedItems.isEmpty()) {
            return;
        }

        // Bounds are always snapped here, whereas moves follow isSnapEnabled.
        NoteCollisions.computeBounds(selectedItems, true, selectionBox);


        int right = selectionBox[3];
        float cursorX = getModel().getState().getGridStepY();

        int snapDeltaY =  getViewport().getSync().getSubStep();

        int minFrom = NoteCollisions.minStart(selectedItems);
        // The cursor value is limited using the earliest start in the selection, the sync
        // sub-step, the row count and the box's fourth slot before it is snapped.
        float maxTo = NoteCollisions.clampValue(cursorX, minFrom, snapDeltaY, getViewport().getRowCount(), right);

        int deltaSnapX = NoteCollisions.snapToGrid(getViewport(), maxTo);

        // Only the vertical offset is tracked. The published gesture x is pinned to 0 and y
        // carries the snapped delta.
        if ((deltaSnapX != snappedY)) {

            Log.d("ControllerComplex", "handleResizeSelectedContent: deltaSnapY=" + deltaSnapX);

            snappedY = deltaSnapX;



            allItems.clear();
            getItemLayout().collectCells(allItems);


            boolean isCollision = NoteCollisions.overlapsAfterShift(
                    selectedItems,
                    allItems,
                    deltaSnapX
            );


            Log.d("ControllerComplex", "handleResizeSelectedContent: isCollision=" + isCollision);


            getSequencer().setDragOffsetDisplayType(2);
            setGestureActive(!isCollision);
            setGestureX(0);
            setGestureY(deltaSnapX);
        }

    }






    /**
     * True if either resize bit is set; bit 8 alone also tells handleResizeFrame which corner
     * moves.
     */
    protected boolean isResizeModeActive() {
        return (getModel().getState().getTouchState() & 0x18) != 0;
    }

    public boolean isInteractionActive() {
        return (gestureState.getFlags() & 8) != 0;
    }


    protected boolean isPointerDown() {
        return gestureState.isActive();
    }


    /**
     * This check and canResizeItem and canDuplicateItem split every flag combination so that
     * exactly one is true. Draggable (flag 2) plus touch bit 4 means resize. Otherwise the
     * editable flag (4) means duplicate, and every remaining case means move.
     */
    protected boolean canMoveItem() {
        boolean editable = (gestureState.getFlags() & 4) != 0;
        boolean draggable = (gestureState.getFlags() & 2) != 0;
        boolean canDuplicate = (getModel().getState().getTouchState() & 4) != 0;
        return !(draggable && canDuplicate) && !editable;
    }


    protected boolean canResizeItem() {
        boolean draggable = (gestureState.getFlags() & 2) != 0;
        boolean canDuplicate = (getModel().getState().getTouchState() & 4) != 0;
        return draggable && canDuplicate;
    }


    protected boolean canDuplicateItem() {
        boolean editable = (gestureState.getFlags() & 4) != 0;
        boolean draggable = (gestureState.getFlags() & 2) != 0;
        boolean canDuplicate = (getModel().getState().getTouchState() & 4) != 0;
        return editable && !(draggable && canDuplicate);
    }


    protected boolean isEvenTick() {
        return (tickCount % 2) == 0;
    }

    /**
     * Reuses the model's hit rectangle if one exists, and requires a selected note. For a note at
     * track 3, step 8 with value 4, the rectangle becomes left 3, top 8, right 4, bottom 12.
     */
    protected void updateBoundsFromItem() {
        Rect workingSelection = getModel().getState().getHitRect();

        if (workingSelection == null) {
            workingSelection = new Rect();
        }

        Cell targetRect = getModel().getState().getSelectedNote();
        Preconditions.checkArgument(targetRect != null);
        workingSelection.left = targetRect.track;
        workingSelection.top = targetRect.step;
        workingSelection.right = workingSelection.left + 1;
        workingSelection.bottom = workingSelection.top + targetRect.getValue();
        getModel().getState().setHitRect(workingSelection);
    }

    /**
     * Same shape as updateBoundsFromItem, but built from the cursor: one column wide and one sync
     * sub-step tall.
     */
    protected void updateBoundsFromCursor() {
        Rect workingSelection = getModel().getState().getHitRect();
        if (workingSelection == null) {
            workingSelection = new Rect();
        }
        workingSelection.left = getModel().getState().getColumn();
        workingSelection.top = getModel().getState().getRow();
        workingSelection.right = workingSelection.left + 1;
        workingSelection.bottom = workingSelection.top + getViewport().getSync().getSubStep();
        getModel().getState().setHitRect(workingSelection);
    }


    protected abstract boolean isSnapEnabled();
    protected abstract void updateDragging(boolean enabled);



    public void setDragTool(Shifter dragTool) {
        this.dragTool = dragTool;
    }

    /**
     * Always blocks the drag when the edit flag is set. With draggable plus touch bit 4, it allows
     * the drag only when horizontal movement is at least five times the vertical. For example, dx
     * 20 with dy 3 passes (20 ≥ 15), but dx 10 with dy 3 does not.
     */
    protected boolean isDragAllowed(float dx, float dy) {
        boolean can_drag = (gestureState.getFlags() & 2) != 0;
        boolean edit = (gestureState.getFlags() & 4) != 0;

        boolean canDuplicate = (getModel().getState().getTouchState() & 4) != 0;


        if ((Math.abs(dx) < Math.abs(dy) * 5f || edit) && ((can_drag & canDuplicate) || edit)) {
            return false;
        }

        return true;
    }


    public void setModifierFlags(int flags) {
        gestureState.setFlags(flags);
    }


    /**
     * Returns 21 while an interaction is active with the duplicate (0x20), toggle (0x40) or resize
     * bits set, or when the selected note is highlighted; otherwise it returns 22. onDragBy tests
     * the same conditions in the same order to pick dragMode. The resize branch requires a hit
     * rectangle.
     */
    @Override
    public int getCurrentMode() {

        boolean isDuplicateAction = (getModel().getState().getTouchState() & 0x20) != 0;
        boolean isToggleAction = (getModel().getState().getTouchState() & 0x40) != 0;


        Cell currentItem = getModel().getState().getSelectedNote();
        int mode = 20;

        if (isInteractionActive() && isDuplicateAction) {
            mode = 21;
        } else if (isInteractionActive() && isToggleAction) {
            mode = 21;
        } else if (isInteractionActive() && isResizeModeActive()) {
            mode = 21;

            Preconditions.checkArgument(
                    getModel().getState().getHitRect() != null

            );

        } else if (currentItem != null && getModel().getState().getHighlightedNotes().contains(currentItem)) {
            mode = 21;
        } else {
            mode = 22;

        }

        return  mode;
    }

    /**
     * Acts only while DragState bit 8 is set. Even counts go straight to updateDragging(true); odd
     * counts first rebuild the hit rectangle and the visible notes, then call
     * updateDragging(false). After onSelectionEnd sets 1, two resets with touch give 2 (dragging)
     * and then 3 (rebuild).
     */
    @Override
    public void onReset() {

        if (isInteractionActive()) {

            if (getModel().getState().containsTouch()) {
                tickCount++;
            } else {
                tickCount = 1;
            }

            if (isEvenTick()) {
                updateDragging(true);
            } else {


                Cell item = getModel().getState().getSelectedNote();

                if (item != null) {
                    updateBoundsFromItem();


                    getModel().collectNotesInView();
                    updateDragging(false);
                } else {

                    updateBoundsFromCursor();


                    getModel().collectNotesInView();
                    updateDragging(false);
                }

            }

            // listener must have been set through setListener before this runs.
            listener.onRefresh();
        }
    }

    public void finishGesture() {
        getModel().resetHighlights();
    }

    public void cancelGesture() {
        getModel().clearHitRect();
    }

    public List<Integer> getPrimaryIds() {
        return primaryIds;
    }

    public List<Integer> getSecondaryIds() {
        return secondaryIds;
    }

    protected int getGestureX() {
        return gestureState.getX();
    }

    protected int getGestureY() {
        return gestureState.getY();
    }

    public DragState getGestureState() {
        return gestureState;
    }


    public Shifter getDragTool() {
        return dragTool;
    }

    public Track getTrack() {
        return track;
    }

    public int getGestureFlags() {
        return gestureState.getFlags();
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    /**
     * Unlike onReset, every branch ends with updateDragging(true). The rectangle and notes are
     * rebuilt only when the model holds no touch, and an inactive interaction fails the
     * precondition.
     */
    @Override
    public void onSelectionEnd() {
        tickCount = 1;

        Preconditions.checkArgument(isInteractionActive());
        if (getModel().getState().containsTouch()) {

            updateDragging(true);

        } else {
            Cell item = getModel().getState().getSelectedNote();

            if (item != null) {
                updateBoundsFromItem();

                getModel().collectNotesInView();

                updateDragging(true);

            } else {
                updateBoundsFromCursor();

                getModel().collectNotesInView();

                updateDragging(true);


            }

        }

        listener.onRefresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    protected void setGestureX(int x) {
        gestureState.setX(x);
    }


    /**
     * finishGesture resets the model's highlights before the new selection is added.
     */
    public void setSelectedItems(List<Cell> selected) {
        finishGesture();

        for (Cell block : selected) {
            getModel().addHighlight(block);
        }


        if (isInteractionActive()) {
            Rect workingSelection = getModel().getState().getHitRect();
            if (workingSelection == null) {
                workingSelection = new Rect();
            }

            int[] bounds = new int[4];
            // Uses a fresh array so the selectionBox used by drags is left intact; the frame
            // becomes the snapped bounding box of the new selection.
            NoteCollisions.computeBounds(selected, true, bounds);

            workingSelection.left = bounds[0];
            workingSelection.top = bounds[1];
            workingSelection.right = bounds[2];
            workingSelection.bottom = bounds[3];


            getModel().getState().setHitRect(workingSelection);
        }


        updateDragging(false);
        listener.onRefresh();
    }


    protected void setGestureActive(boolean active) {
        gestureState.setActive(active);
    }

    protected void setGestureY(int y) {
        gestureState.setY(y);
    }

    /**
     * dx and dy are not read here. Zeroing the snapped offsets means the first handler call with a
     * non-zero snapped offset always publishes it.
     */
    @Override
    public void onDragBy(float dx, float dy) {
        final boolean isDuplicateAction = (getModel().getState().getTouchState() & 0x20) != 0;
        final boolean isToggleAction = (getModel().getState().getTouchState() & 0x40) != 0;
        tickCount = 1;
        setGestureActive(true);

        snappedX = 0;
        snappedY = 0;

        Cell blockBound = getModel().getState().getSelectedNote();
        dragMode = -1;

        if (isInteractionActive() && isDuplicateAction) {
            dragMode = 2;
        } else if (isInteractionActive() && isToggleAction) {
            dragMode = 3;
        } else if (isInteractionActive() && isResizeModeActive()) {
            // Copied so that later edits to the live hit rectangle don't move the origin.
            originBounds = new Rect(getModel().getState().getHitRect());
            dragMode = 1;
        } else if (blockBound != null && getModel().getState().getHighlightedNotes().contains(blockBound)) {
            // When the flags mean duplicate, neither branch matches and dragMode stays -1.
            if (canMoveItem()) {
                dragMode = 2;
            } else if (canResizeItem()) {
                dragMode = 3;
            }
        } else {

            // Reached only when a drag starts with no active interaction and no highlighted
            // selected note.
            Preconditions.checkArgument(false);


        }
    }

    @Override
    public void onSelectionStart() {

        // Picks the sync sub-index from the cell height: below 20 gives 0, 20 up to 40 gives 1, 40
        // up to 80 gives 2, and 80 or more gives 3. For example, a height of 55 gives 2.
        float actualHeight = getViewport().getCellHeight();
        int snapLevel=-1;
        if (actualHeight < 20) {
            snapLevel = 0;
        }

        if (20 <= actualHeight && actualHeight < 40) {
            snapLevel = 1;
        }
        if (40 <= actualHeight && actualHeight < 80) {
            snapLevel = 2;
        }
        if (80 <= actualHeight) {
            snapLevel = 3;
        }

        getViewport().getSync().subIndex = snapLevel;

    }
}
