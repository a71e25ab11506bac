package app.editor.base;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;

import app.sequencer.gesture.BaseGestureController;
import app.sequencer.gesture.GestureState;

import java.lang.reflect.Field;

/** Touches a sequencer editor's grid at cell coordinates, as a finger does. */
public final class EditorTouch {

    private EditorTouch() {
    }

    /** The screen point of a cell position (column, row in cell units) in the fragment's grid view. */
    public static float[] point(BaseSequencerFragment fragment, float column, float row) {
        float[] p = {column, row};
        fragment.sequencerView.writeValues(p, 0, 2);
        return p;
    }

    /** Taps the middle of a cell. */
    public static void tap(BaseSequencerFragment fragment, int column, int row) {
        float[] p = point(fragment, column + 0.5f, row + 0.5f);
        long t = SystemClock.uptimeMillis();
        send(fragment, t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        send(fragment, t, t + 50, MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /** Presses the middle of a cell, drags by (dx, dy) cells in a few moves, holds and lifts (no fling). */
    public static void drag(BaseSequencerFragment fragment, int column, int row, float dx, float dy) {
        dragFrom(fragment, point(fragment, column + 0.5f, row + 0.5f), dx, dy);
    }

    /**
     * The screen point of a handle of the piano roll's selection frame, where GridBaseView draws
     * it: the first (move) or the second (resize) one.
     */
    public static float[] handle(PianoRollFragment fragment, boolean second) throws Exception {
        Field field = PianoRollFragment.class.getDeclaredField("gestureController");
        field.setAccessible(true);
        GestureState state = ((BaseGestureController) field.get(fragment)).getState();
        Rect frame = state.getHitRect();
        float[] p = {frame.left, frame.top, frame.right, frame.bottom};
        fragment.sequencerView.writeValues(p, 0, 4);
        float[] corners = new float[4];
        fragment.sequencerView.computeHandleRect(p, state.getMode(), corners);
        return second ? new float[]{corners[2], corners[3]} : new float[]{corners[0], corners[1]};
    }

    /** Presses a screen point, drags by (dx, dy) cells, holds and lifts. */
    public static void dragFrom(BaseSequencerFragment fragment, float[] p, float dx, float dy) {
        float[] origin = point(fragment, 0, 0);
        float[] unit = point(fragment, 1, 1);
        float[] q = {p[0] + dx * (unit[0] - origin[0]), p[1] + dy * (unit[1] - origin[1])};
        long t = SystemClock.uptimeMillis();
        send(fragment, t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 4; i++) {
            send(fragment, t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    p[0] + (q[0] - p[0]) * i / 4, p[1] + (q[1] - p[1]) * i / 4);
        }
        send(fragment, t, t + 380, MotionEvent.ACTION_MOVE, q[0], q[1]);
        send(fragment, t, t + 400, MotionEvent.ACTION_UP, q[0], q[1]);
    }

    /** Picks an item of the editor's open action mode, as a tap on its bar does. */
    public static void pickAction(BaseSequencerFragment fragment, int itemId) {
        ActionMode mode = fragment.actionMode;
        if (mode == null) {
            throw new AssertionError("no action mode");
        }
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        if (!menu.performItemAction(menu.findItem(itemId), 0)) {
            throw new AssertionError("action not taken");
        }
    }

    private static void send(BaseSequencerFragment fragment, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        fragment.sequencer.dispatchTouchEvent(e);
        e.recycle();
    }
}
