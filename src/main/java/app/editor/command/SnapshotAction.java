/*
 * Base for actions that undo by restoring a track's whole event list from a little-endian byte
 * snapshot, which the subclass sets in execute.
 */
package app.editor.command;

import app.config.EventList;
import app.config.Track;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class SnapshotAction extends Action
{
    private final String name;
    protected Track target;
    protected byte[] snapshot;

    public SnapshotAction(int kind, String name) {
        super(kind);
        this.name = name;
    }

    @Override
    public void undo() {
        // With no snapshot, because execute has not run, undo does nothing.
        if (snapshot != null) {
            ByteBuffer bb = ByteBuffer.wrap(snapshot);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            EventList restored = new EventList();
            restored.readFrom(bb);
            // A new EventList replaces the reference, and listeners get code 11 with a message
            // naming the action.
            target.events = restored;
            target.notifyListeners(11, "Undo " + name, null);
        }
    }

}
