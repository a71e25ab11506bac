/*
 * Holds one gesture's touch position in screen and cell units, its hit flags and its note
 * collections. The controller writes them, and the modes and the view read them. Its only logic is
 * a hit-rect containment test.
 */
package app.sequencer.gesture;

import android.graphics.Rect;

import app.pattern.grid.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-gesture data shared by the controller and its modes, and handed to the view through
 * setGestureState.
 */
public class GestureState {
    /**
     * Only removeSelectedNote touches this list; it is separate from the single selectedNote.
     */
    List<Cell> selectedNotes = new ArrayList<>();
    Cell selectedNote;
    Rect hitRect;

    float gridStepX, gridStepY;
    float anchorX, anchorY;
    /**
     * modeIndex is the active slot in the controller's modes array and starts at 0. mode starts
     * at 1.
     */
    int modeIndex, mode = 1, row, column;

    List<Cell> highlightedNotes = new ArrayList<>();

    List<Cell> pendingNotes = new ArrayList<>();

    /**
     * Bit flags set on touch down: 1 exact cell hit, 2 overlap hit when locked, 4 touch on the
     * note's end, 8 and 0x10 near the hit rect's corners, 0x20 and 0x40 near the handles. All are
     * cleared on each down.
     */
    int touchState = 0;

    public List<Cell> getHighlightedNotes() {
        return highlightedNotes;
    }

    /**
     * contentX/contentY hold the down point in cell units and startX/startY hold it in screen
     * units. currentX/currentY carry the scroll position passed in.
     */
    float contentX = 0, contentY = 0, startX = 0, startY = 0, currentX = 0, currentY = 0;

    public GestureState() {

    }

    public int getModeIndex() {
        return modeIndex;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public float getGridStepX() {
        return gridStepX;
    }

    public float getGridStepY() {
        return gridStepY;
    }

    public int getTouchState() {
        return touchState;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void clearHighlights() {
        highlightedNotes.clear();
    }

    /**
     * Truncates the cell-space down point, so contentX 3.9 tests column 3. Rect.contains excludes
     * the right and bottom edges.
     */
    public boolean containsTouch() {
        if (hitRect == null)
            return false;
        return hitRect.contains((int) (contentX), (int) (contentY));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Rect getHitRect() {
        return hitRect;
    }

    public int getMode() {
        return mode;
    }

    public Cell getSelectedNote() {
        return selectedNote;
    }

    public void setSelectedNote(Cell note) {
        this.selectedNote = note;
    }

    public void removeSelectedNote(Cell note) {
        selectedNotes.remove(note);
    }

    public void setHitRect(Rect hitRect) {
        this.hitRect = hitRect;
    }

    public void removeHighlight(Cell note) {
        highlightedNotes.remove(note);
    }
}
