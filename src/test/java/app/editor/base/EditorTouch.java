package app.editor.base;

import android.os.SystemClock;
import android.view.MotionEvent;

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

    /** Presses the middle of a cell and drags by (dx, dy) cells in a few moves, then lifts. */
    public static void drag(BaseSequencerFragment fragment, int column, int row, float dx, float dy) {
        float[] p = point(fragment, column + 0.5f, row + 0.5f);
        float[] q = point(fragment, column + 0.5f + dx, row + 0.5f + dy);
        long t = SystemClock.uptimeMillis();
        send(fragment, t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 4; i++) {
            send(fragment, t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    p[0] + (q[0] - p[0]) * i / 4, p[1] + (q[1] - p[1]) * i / 4);
        }
        send(fragment, t, t + 100, MotionEvent.ACTION_UP, q[0], q[1]);
    }

    private static void send(BaseSequencerFragment fragment, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        fragment.sequencer.dispatchTouchEvent(e);
        e.recycle();
    }
}
