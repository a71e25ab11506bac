/*
 * Builds the controller variant whose pan slot accepts pinches and hands them, like slot-2
 * scrolls, to PanZoomGesture. Its other slots match the locked-zoom controller.
 */
package app.sequencer.gesture;

import android.content.Context;

import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

public class ScalableGestureController extends BaseGestureController {

    private ScalableGestureController(Context context) {
        super(context);
    }

    public static ScalableGestureController create(Context context,
                                                   ViewSequencer sequencer, SequencerGeometry
                                                           layoutSpecs,
                                                   EditorCallbacks listener) {
        ScalableGestureController ctrl = new ScalableGestureController(context);

        ctrl.setSequencer(sequencer);
        ctrl.setViewport(layoutSpecs);
        ctrl.setListener(listener);

        ctrl.initModes();

        return ctrl;
    }

    protected void initModes() {
        modes = new GestureMode[4];
        modes[0] = new PanMode(this, true);
        modes[1] = new DragMode(this);
        modes[2] = new PanZoomGesture(this);
        modes[3] = new TapMode(this);
        // Activates slot 0. Because modeIndex starts at 0, PanMode.exit runs once before its
        // enter.
        switchMode(0, null);
    }

}
