/*
 * Replaces a clip's event list with one decoded from little-endian bytes, or with an empty list of
 * the same length when the data is null. The earlier events are snapshotted for the inherited
 * undo, and the sequence callback is notified in both directions.
 */
package app.editor.command;

import app.config.Clip;
import app.config.EventList;
import app.config.Sequence;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LoadPatternAction extends SnapshotAction {

    private byte[] data;
    private Sequence callback;

    public LoadPatternAction(Clip target, Sequence callback, byte[] data) {
        super(401, "pattern load");
        this.callback = callback;
        this.target = target;
        this.data = data;
    }

    @Override
    public void execute() {
        snapshot = target.events.toBytes();
        if (this.data != null) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            EventList eventList = new EventList();
            eventList.readFrom(bb);
            // The clip's events reference is replaced, so anything still holding the old list
            // keeps the old events.
            target.events = eventList;
            target.notifyListeners(9, null, null);
        }
        else {
            // With null data the clip is emptied but keeps its length; for example, a length of
            // 768 stays 768 with no events.
            int length = target.events.getLength();
            target.events = new EventList();
            target.events.setLength(length);
            target.notifyListeners(9, null, null);
        }
        callback.notifyListeners(22, null, null);
    }

    @Override
    public void undo() {
        super.undo();
        callback.notifyListeners(22, null, null);
    }

}
