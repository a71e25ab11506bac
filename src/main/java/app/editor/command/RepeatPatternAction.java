/*
 * Tiles a clip's pattern. Events before the current length are copied repeatCount times at
 * successive offsets, and the length becomes the unit length times repeatCount. The earlier events
 * are snapshotted for the inherited undo, and the sequence callback is notified in both
 * directions.
 */
package app.editor.command;

import app.config.Clip;
import app.config.Sequence;
import app.event.EventBase;
import java.util.ArrayList;

public class RepeatPatternAction extends SnapshotAction {

    private final Sequence callback;
    private final int repeatCount;

    public RepeatPatternAction(Clip target, Sequence callback, int repeats) {
        super(404, "pattern repeat");
        this.target = target;
        this.callback = callback;
        this.repeatCount = repeats;
    }

    @Override
    public void execute() {
        snapshot = target.events.toBytes();

        // 1. Collect events below pattern length
        ArrayList<EventBase> events = new ArrayList<>();
        int unitLength = target.events.getLength();
        // Events at or past the length are dropped, not repeated.
        for (int i = 0; i < target.events.getEvents().size(); i++) {
            EventBase base = target.events.getEvents().get(i);
            if (base.ppq < unitLength) {
                events.add(base);
            }
        }

        // 2. Repeat
        target.events.getEvents().clear();
        // Copies are shifted by unitLength times count; for example, length 96 and 3 repeats puts
        // copies at 0, 96 and 192, and the new length is 288. A repeatCount of 0 leaves the clip
        // empty with length 0.
        for (int count = 0;  count < repeatCount;  count++) {
            int offset = unitLength * count;
            for (int i = 0; i < events.size(); i++) {
                // Each copy is a clone, so the repeats never share one event object whose ppq
                // would be shifted several times.
                EventBase clone = events.get(i).clone();
                clone.ppq += offset;
                target.events.getEvents().add(clone);
            }
        }
        target.events.setLength(unitLength * repeatCount);

        target.notifyListeners(104, null, null);
        callback.notifyListeners(22, null, null);
    }

    @Override
    public void undo() {
        super.undo();
        callback.notifyListeners(22, null, null);
    }
}
