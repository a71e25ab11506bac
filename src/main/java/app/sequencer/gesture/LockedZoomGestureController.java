/*
 * Builds a gesture controller whose pan slot ignores pinches and whose slot 2 is AxisLockGesture.
 * It also records a zoom range derived from the sync divisions.
 */
package app.sequencer.gesture;

import android.content.Context;

import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

public class LockedZoomGestureController extends BaseGestureController {

    final int[] zoomRange = new int[2];

    private LockedZoomGestureController(Context context) {
        super(context);
    }

    public static LockedZoomGestureController create(Context context,
                                                     ViewSequencer sequencer, SequencerGeometry
                                                             layoutSpecs,
                                                     EditorCallbacks listener, int zoom) {
        LockedZoomGestureController controller = new LockedZoomGestureController(context);

        controller.setSequencer(sequencer);
        controller.setViewport(layoutSpecs);
        controller.setListener(listener);

        // Integer ratio of the two divisions: with divisions 4 and 16 and zoom 8, the range
        // becomes 2..8. viewport must already be set when this reads it.
        int scaleRatio = controller.viewport.getSync().divisions[1] / controller.viewport.getSync().divisions[0];
        controller.zoomRange[1] = zoom;
        controller.zoomRange[0] = zoom / scaleRatio;

        controller.initModes();

        return controller;
    }

    protected void initModes() {
        modes = new GestureMode[4];
        modes[0] = new PanMode(this, false);
        modes[1] = new DragMode(this);
        modes[2] = new AxisLockGesture(this);
        modes[3] = new TapMode(this);
        // modeIndex starts at 0, so this first switch runs modes[0].exit() before the bundle and
        // enter().
        switchMode(0, null);
    }
}
