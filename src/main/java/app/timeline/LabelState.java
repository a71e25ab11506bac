package app.timeline;

import android.util.SparseArray;

/**
 * Container for grid labels keyed by position
 */
public class LabelState {
    // 0-based position, text
    public SparseArray<String> labels = new SparseArray<>(20);
    // last position that labels were calculated for
    public int lastIndex = -1;
}
