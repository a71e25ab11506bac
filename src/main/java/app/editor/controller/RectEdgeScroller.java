/*
 * Picks a gesture mode from where the hit rect sits. The rect's left, top, right and bottom are
 * passed through the geometry and compared with its offset bounds. Mode 1 is set when there is
 * more room above the rect than below; otherwise mode 4, ties included. Nothing changes when there
 * is no hit rect or the current mode index is 1.
 */
package app.editor.controller;

import android.graphics.Rect;

import app.sequencer.gesture.BaseGestureController;

import com.sellavo.seqvence.editors.view.SequencerGeometry;

public class RectEdgeScroller {

    private final SequencerGeometry geometry;
    private final BaseGestureController controller;

    public RectEdgeScroller(SequencerGeometry geometry, BaseGestureController controller) {
        this.geometry = geometry;
        this.controller = controller;
    }

    /**
     * Scratch arrays reused by every clampToEdges call, so the method allocates nothing.
     */
    private final float[] offsetBounds = new float[4];
    private final float[] bounds = new float[4];

    public void clampToEdges() {
        Rect rect = controller.getState().getHitRect();
        boolean dragging = controller.getState().getModeIndex() == 1;
        // pick the mode by which side of the rect has more room
        if(rect != null && !dragging) {
            bounds[0] = rect.left;
            bounds[1] = rect.top;
            bounds[2] = rect.right;
            bounds[3] = rect.bottom;
            geometry.writeValues(bounds, 0, bounds.length);
            geometry.getOffsetBoundsArray(offsetBounds);

            // Example: top 300 against offset top 100 leaves 200 above; bottom 500 against offset
            // bottom 900 leaves 400 below, so mode 4 is chosen.
            float offsetTop = bounds[1] - offsetBounds[1];
            float offsetBottom = offsetBounds[3] - bounds[3];
            if(offsetTop > offsetBottom) {
                controller.getState().setMode(1);
            }
            else {
                controller.getState().setMode(4);
            }
        }
    }

}
