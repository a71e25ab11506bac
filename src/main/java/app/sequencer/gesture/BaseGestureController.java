/*
 * Turns raw touch events on the sequencer view into grid-aware gesture state, and hands each
 * detector callback to whichever GestureMode slot is active. onTouch feeds the scale and gesture
 * detectors, whose callbacks land back here and are forwarded to modes[state.modeIndex]. The modes
 * call back into helpers such as onTouchDown, updateDragOffset, scrollBy and switchMode.
 * onTouchDown converts the down point to cell coordinates and fills touchState with hit bits for
 * corners, handles and notes. All of it writes one shared GestureState, which the view also
 * receives, and scratch arrays and rects are reused instead of allocating per event.
 */
package app.sequencer.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.base.Listener;
import app.base.Notifier;
import app.pattern.grid.Cell;
import app.pattern.grid.Grid;
import app.pattern.grid.TrackCells;
import app.util.Preconditions;
import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

import java.util.List;

/**
 * Routes every touch callback to the active GestureMode, modes[state.modeIndex]. Subclasses must
 * fill modes and call switchMode before events arrive, because each callback indexes the array
 * without a check.
 */
public abstract class BaseGestureController implements View.OnTouchListener, GestureDetector
        .OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, ViewSequencer
        .ScrollListener, Listener {

    /**
     * Slot that DragMode and TapMode switch back to when they finish. PanMode sets it to 0 on
     * enter and exit; it is -1 until then.
     */
    protected int mode = -1;

    protected ViewSequencer sequencer;
    protected Grid sequence;

    SequencerGeometry viewport;
    EditorCallbacks listener;
    /**
     * Set to 0 by PanMode on each down and to 3 by TapMode. PanMode fires onReset on a single tap
     * only while this is still 0.
     */
    int phase = -1;

    GestureState state = new GestureState();

    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    /**
     * Scratch rects reused by the hit tests below, so their contents mean something only within
     * one call.
     */
    protected RectF noteBounds = new RectF();
    protected RectF noteBoundsMoved = new RectF();
    protected RectF touchBounds = new RectF();
    protected Rect scratchRect = new Rect();
    protected RectF selectionRect = new RectF();

    /**
     * scratchPoints is shared by storeTouch, computeHandleHits, findNoteUnderTouch and
     * updateDragOffset, so each of them fills it before reading it.
     */
    protected float[] scratchPoints = new float[4];
    protected int[] scratchInts = new int[4];
    protected float[] handlePoints = new float[4];

    protected GestureMode[] modes;

    protected BaseGestureController(Context context) {
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Records the screen down point and its cell-space equivalent. row and column are the
     * truncated cell coordinates, or -1 when the point falls before the grid origin.
     */
    private void storeTouch(float startX, float startY, float currentX, float currentY) {
        state.startX = startX;
        state.startY = startY;
        state.currentX = currentX;
        state.currentY = currentY;

        float[] ra = scratchPoints;

        ra[0] = startX;
        ra[1] = startY;
        viewport.screenToCell(ra, 0, 2);

        state.contentX = ra[0];
        state.contentY = ra[1];

        if (state.contentX >= 0)
            state.column = (int) state.contentX;
        else
            getState().column = -1;

        if (state.contentY >= 0) {
            // With a sub-step of 4, a touch on row 7 gives 7 % 4 = 3, so row becomes 4.
            state.row = (int) state.contentY;
            // snap the row to the step grid
            state.row -= state.row % viewport.getSync().getSubStep();
        } else
            getState().row = -1;
    }


    /**
     * Sets touchState bits 8 and 0x10 when the down point lies within 18 units of the hit rect's
     * top-left or bottom-right corner. It sets 0x20 and 0x40 within 24 units of the two handle
     * points, which are computed only when state mode is non-zero and some notes are highlighted.
     * Distances are Euclidean, measured against startX/startY after viewport.writeValues maps the
     * rect.
     */
    private void computeHandleHits() {
        if (state.hitRect == null)
            return;

        float[] rta = scratchPoints;

        rta[0] = state.hitRect.left;
        rta[1] = state.hitRect.top;
        rta[2] = state.hitRect.right;
        rta[3] = state.hitRect.bottom;

        viewport.writeValues(rta, 0, 4);

        // With a unit size of 2 the corner radius is 36: a touch 30 away from the top-left corner
        // sets bit 8, and one 40 away does not.
        float threshold1 = 18f * viewport.getUnitSize();

        float cx = state.startX, cy = state.startY;

        float x1 = cx - rta[0], y1 = cy - rta[1];
        double distance1 = Math.sqrt(x1 * x1 + y1 * y1);

        float x2 = cx - rta[2], y2 = cy - rta[3];
        double distance2 = Math.sqrt(x2 * x2 + y2 * y2);

        // touch near the hit rect's top-left corner
        if (distance1 <= threshold1)
            state.touchState |= 8;

        // touch near the hit rect's bottom-right corner
        if (distance2 <= threshold1)
            state.touchState |= 0x10;

        int mode = state.getMode();
        int size = state.getHighlightedNotes().size();

        if (mode != 0 && size > 0) {
            double distance3, distance4;
            float threshold2 = 24f * viewport.getUnitSize();
            // Fills handlePoints with two points derived from the mapped hit rect and the state
            // mode.
            viewport.computeHandleRect(rta, mode, handlePoints);

            x1 = cx - handlePoints[0];
            y1 = cy - handlePoints[1];
            distance3 = Math.sqrt(x1 * x1 + y1 * y1);

            if (distance3 <= threshold2)
                state.touchState |= 0x20;

            x2 = cx - handlePoints[2];
            y2 = cy - handlePoints[3];
            distance4 = Math.sqrt(x2 * x2 + y2 * y2);

            if (distance4 <= threshold2)
                state.touchState |= 0x40;
        }
    }

    /**
     * Clears selectedNote, then finds the touched note. When unlocked, a note matches only if its
     * step equals row and its track equals column; the first match in track order wins and sets
     * bit 1. When locked, every note is scored by how much of its screen bounds overlaps a 48-unit
     * square around the touch. The largest wins (ties keep the earliest) and sets bit 2, and bit 4
     * follows if the overlap lies more on the note's end region. storeTouch must have run first.
     */
    private void findNoteUnderTouch() {
        state.selectedNote = null;
        List<TrackCells> lanes = sequence.tracks;
        int i, j;

        if (!listener.isLocked()) {

            for (i = 0; i < lanes.size(); i++) {
                TrackCells clip = lanes.get(i);

                for (j = 0; j < clip.cells.size(); j++) {
                    Cell note = clip.cells.valueAt(j);

                    if (note.step == state.row && note.track == state.column) {
                        state.selectedNote = note;
                        state.touchState |= 1;
                        return;
                    }
                }
            }
            return;
        }

        // locked: pick the note whose screen bounds overlap the touch area the most
        Cell best = null;
        float bestSquare = 0, noteSquare;
        Cell note;
        float[] ra = scratchPoints;
        float unitSize = viewport.getUnitSize();
        float inset = 24 * unitSize;

        selectionRect.set(state.startX - inset, state.startY - inset, state.startX + inset,
                state.startY + inset);

        for (i = 0; i < lanes.size(); i++) {
            TrackCells clip = lanes.get(i);

            for (j = 0; j < clip.cells.size(); j++) {
                note = clip.cells.valueAt(j);

                ra[0] = note.track;
                ra[1] = note.step;
                ra[2] = note.track + 1;
                ra[3] = note.step + note.getValue();

                viewport.writeValues(ra, 0, 4);
                noteBounds.set(ra[0], ra[1], ra[2], ra[3]);

                // RectF.intersect clips noteBounds to the overlap in place, so width times height
                // below is the overlap area, not the note's area.
                if (noteBounds.intersect(selectionRect)) {
                    if (null == best) {
                        bestSquare = noteBounds.width() * noteBounds.height();
                        best = note;
                        continue;
                    }
                    noteSquare = noteBounds.width() * noteBounds.height();
                    if (noteSquare > bestSquare) {
                        bestSquare = noteSquare;
                        best = note;
                    }
                }
            }
        }

        if (null != best) {
            state.selectedNote = best;
            state.touchState |= 2;

            ra[0] = state.selectedNote.track;
            ra[1] = state.selectedNote.step;
            ra[2] = state.selectedNote.track + 1;
            ra[3] = state.selectedNote.step + state.selectedNote.getValue();
            viewport.writeValues(ra, 0, 4);

            noteBounds.set(ra[0], ra[1], ra[2], ra[3]);

            float k = 1.5f * 24f;
            float targetHeight = unitSize * k;
            // The end region is up to 36 units tall, but notes shorter than 48 units use two
            // thirds of their height. With unit size 1, a 100-tall note gets a 36-tall end and a
            // 64-tall body; a 30-tall note gets about 20 and 10.
            float resizeHeight = Math.min(targetHeight, noteBounds.height());

            if (noteBounds.height() < unitSize * 48f)
                resizeHeight = 0.667f * noteBounds.height();

            // Both rects start as the full note bounds. noteBounds is then trimmed to the body
            // above the end region, and noteBoundsMoved to the end region itself.
            noteBoundsMoved.set(noteBounds);

            noteBounds.bottom = noteBounds.bottom - resizeHeight;
            noteBoundsMoved.top = noteBoundsMoved.bottom - resizeHeight;

            float bodyArea = 0, endArea = 0;
            if (noteBounds.intersect(selectionRect))
                bodyArea = noteBounds.width() * noteBounds.height();

            if (noteBoundsMoved.intersect(selectionRect))
                endArea = noteBoundsMoved.width() * noteBoundsMoved.height();

            // touch is mostly on the note's bottom end
            if (endArea > bodyArea)
                state.touchState |= 4;
        }
    }

    /**
     * Hooks the editor supplies. Modes read isLocked and getCurrentMode, and report selection,
     * drag and scroll phases through the rest.
     */
    public interface EditorCallbacks {

        int getCurrentMode();

        void onReset();

        boolean isLocked();

        void onSelectionStart();

        void onSelectionEnd();

        void onDragBy(float distanceX, float distanceY);

        void onScrollStart();

        void onScrollEnd();
    }

    /**
     * Reacts only to the current grid. Event 1 carries a Cell, and every reference to that cell is
     * dropped from selectedNote, highlights and selectedNotes. Any other source fails the
     * precondition.
     */
    @Override
    public void onEvent(Notifier src, int event, Object data) {
        if (src == sequence) {
            if (event == 1) {
                Cell note = (Cell) data;

                if (state.getSelectedNote() == note)
                    state.setSelectedNote(null);

                state.removeHighlight(note);
                state.removeSelectedNote(note);

                sequencer.postInvalidateOnAnimation();
            }
        } else {
            Preconditions.checkState(false);
        }
    }

    /**
     * Adds the deltas to the current scroll, bounds X and Y with separate SequencerGeometry
     * helpers against their maximums, then pushes the result to the view.
     */
    public void scrollBy(float distanceX, float distanceY) {
        float sx = viewport.getScrollX() + distanceX;
        float sy = viewport.getScrollY() + distanceY;

        sx = SequencerGeometry.clampScroll(sx, viewport.getMaxScrollX());
        sy = SequencerGeometry.clampNonNegative(sy, viewport.getMaxScrollY());
        sequencer.updateScrollPosition(sx, sy);
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * Scroll animation callbacks from the view: onScrollEnd reaches the mode's settle (TapMode
     * leaves through it), and onScrollStep reaches its finish.
     */
    @Override
    public void onScrollEnd() {
        modes[state.modeIndex].settle();
    }

    @Override
    public void onScrollStep() {
        modes[state.modeIndex].finish();
    }

    /**
     * Rebuilds highlightedNotes from the notes whose cell rectangle (one track wide, step to step
     * plus value) intersects hitRect; with no hitRect the list stays empty. The contains check
     * keeps each note once. Rect.intersect clips scratchRect in place, which is harmless because
     * it is reset for every note.
     */
    public void collectNotesInView() {
        state.highlightedNotes.clear();

        if (state.getHitRect() == null)
            return;

        List<TrackCells> lanes = sequence.tracks;

        for (int i = 0; i < lanes.size(); i++) {
            TrackCells clip = lanes.get(i);
            for (int j = 0; j < clip.cells.size(); j++) {
                Cell note = clip.cells.valueAt(j);
                scratchRect.set(note.track, note.step, note.track + 1, note.step + note.getValue());

                if (scratchRect.intersect(state.getHitRect()) && !state.highlightedNotes.contains(note))
                    state.highlightedNotes.add(note);
            }
        }
    }

    public void resetHighlights() {
        state.clearHighlights();
        sequencer.postInvalidateOnAnimation();
    }

    public void clearHitRect() {
        state.setHitRect(null);
        sequencer.postInvalidateOnAnimation();
    }

    public void invalidateView() {
        sequencer.postInvalidateOnAnimation();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return modes[state.modeIndex].handleDown(motionEvent);
    }

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX,
                           float velocityY) {
        return modes[state.modeIndex].handleFling(motionEvent1, motionEvent2, velocityX,
                velocityY);
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        modes[state.modeIndex].handleLongPress(motionEvent);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return modes[state.modeIndex].handleScale(scaleGestureDetector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return modes[state.modeIndex].handleScaleBegin(scaleGestureDetector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        modes[state.modeIndex].handleScaleEnd(scaleGestureDetector);
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX,
                            float distanceY) {
        return modes[state.modeIndex].handleScroll(motionEvent1, motionEvent2, distanceX,
                distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return modes[state.modeIndex].handleSingleTap(motionEvent);
    }

    /**
     * Asking the parent not to intercept on down and move keeps enclosing scroll containers from
     * taking the gesture mid-drag. The gesture detector sits on the left of || so it receives
     * every event even when scaling consumed it. The active mode always sees the raw event, and
     * returning true keeps the view delivering the stream.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
            view.getParent().requestDisallowInterceptTouchEvent(true);

        // scale detector first, then the gesture detector
        boolean scaled = scaleDetector.onTouchEvent(motionEvent);
        boolean consumed = gestureDetector.onTouchEvent(motionEvent) || scaled;
        modes[state.modeIndex].handleTouch(view, motionEvent, consumed);

        return true;
    }

    /**
     * Indices 1 and 3 of the integer view bounds bracket the visible rows: the first is inclusive,
     * the second exclusive.
     */
    public boolean isCursorVisible() {
        viewport.getBoundsArray(scratchPoints);
        viewport.toIntBounds(scratchPoints, scratchInts);
        return scratchInts[1] <= state.row && state.row < scratchInts[3];
    }

    public void onGestureEnd() {
        modes[state.modeIndex].reset();
    }

    public void stopFling() {
        sequencer.getScroller().forceFinished(true);
    }

    /**
     * Entry point for a new down. touchState is cleared, then storeTouch, computeHandleHits and
     * findNoteUnderTouch run in that order, because each later step reads fields the earlier one
     * wrote. The scroll arguments land in currentX/currentY.
     */
    public void onTouchDown(float x, float y, float scrollX, float scrollY) {

        state.touchState = 0;

        storeTouch(x, y, scrollX, scrollY);
        computeHandleHits();
        findNoteUnderTouch();
    }

    /**
     * The old mode's exit runs first, skipped when modeIndex is -1. The bundle is set before
     * enter so enter can read it; b may be null.
     */
    void switchMode(int toMode, Bundle b) {
        if (-1 != state.modeIndex)
            modes[state.modeIndex].exit();

        state.modeIndex = toMode;
        modes[state.modeIndex].setBundle(b);
        modes[state.modeIndex].enter();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Registers this controller for the view's touches and scroll animation, and gives the view
     * the same GestureState object, so both see every update.
     */
    public void setSequencer(ViewSequencer sequencer) {
        this.sequencer = sequencer;
        this.sequencer.setOnTouchListener(this);
        this.sequencer.setOnScrollAnimationListener(this);
        this.sequencer.setGestureState(state);
    }

    public void setListener(EditorCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Moves the listener registration from the old grid to the new one, so onEvent hears only from
     * the current sequence. A grid must be set before any touch reaches findNoteUnderTouch.
     */
    public void setSequence(Grid sequence) {
        if (this.sequence != null)
            this.sequence.removeListener(this);

        this.sequence = sequence;
        this.sequence.addListener(this);
    }

    public void setViewport(SequencerGeometry viewport) {
        this.viewport = viewport;
    }

    /**
     * Stops any running fling first, then starts a new one from the truncated scroll position,
     * bounded to 0..max on both axes.
     */
    public void startFling(int velocityX, int velocityY) {
        int startX = (int) viewport.getScrollX();
        int startY = (int) viewport.getScrollY();
        int maxX = viewport.getMaxScrollX();
        int maxY = viewport.getMaxScrollY();

        sequencer.getScroller().forceFinished(true);
        sequencer.getScroller().fling(startX, startY, velocityX, velocityY, 0,
                maxX, 0, maxY);
    }

    public GestureState getState() {
        return state;
    }

    public void setAnchor(float x, float y) {
        state.anchorX = x;
        state.anchorY = y;
    }

    /**
     * gridStep is the drag distance in cells from the down point: a down at cell x 3.2 and a
     * finger now at 5.7 give gridStepX 2.5. currentX/currentY take the scroll position passed in.
     */
    public void updateDragOffset(float x, float y, float sx, float sy) {
        float[] ra = scratchPoints;

        ra[0] = x;
        ra[1] = y;
        viewport.screenToCell(ra, 0, 2);

        float unitScaleX, unitScaleY;

        unitScaleX = viewport.getCellWidth();
        unitScaleY = viewport.getCellHeight();
        state.currentX = sx;
        state.currentY = sy;

        state.gridStepX = ra[0] - state.contentX;
        state.gridStepY = ra[1] - state.contentY;
    }

    public void addHighlight(Cell note) {
        if (!state.highlightedNotes.contains(note))
            state.highlightedNotes.add(note);

        sequencer.postInvalidateOnAnimation();
    }

    /**
     * Sets row to the top plus fraction times the visible height, truncated: top 16, bottom 48 and
     * fraction 0.5 give row 32.
     */
    public void setScrollFraction(float fraction) {
        viewport.getBoundsArray(scratchPoints);
        viewport.toIntBounds(scratchPoints, scratchInts);

        float reminder = fraction * (scratchInts[3] - scratchInts[1]);
        reminder = scratchInts[1] + reminder;
        state.row = (int) reminder;

        sequencer.postInvalidateOnAnimation();
    }
}
