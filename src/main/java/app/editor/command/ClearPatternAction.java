/*
 * Empties a clip's event list but keeps its length. A byte snapshot is taken first, so the
 * inherited undo can restore the events, and the sequence callback is notified in both directions.
 */
package app.editor.command;

import app.config.Clip;
import app.config.Sequence;

public class ClearPatternAction extends SnapshotAction {

    private Sequence callback;

    public ClearPatternAction(Clip target, Sequence callback, byte[] snapshot) {
        super(401, "pattern clear");
        this.callback = callback;
        this.target = target;
    }

    @Override
    public void execute() {
        // The snapshot is taken at execute time, so undo returns to the state just before this
        // clear.
        snapshot = target.events.toBytes();
        // The length is read before the clear and set again after it, so the pattern keeps its
        // span.
        int length = target.events.getLength();
        target.events.getEvents().clear();
        target.events.setLength(length);
        target.notifyListeners(9, null, null);
        callback.notifyListeners(22, null, null);
    }

    @Override
    public void undo() {
        super.undo();
        callback.notifyListeners(22, null, null);
    }
}
