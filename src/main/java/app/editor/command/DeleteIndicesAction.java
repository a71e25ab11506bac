/*
 * Removes events from a clip by a list of track indices. Undo rebuilds the clip's whole event list
 * from a little-endian byte snapshot, which is only set in execute, so execute must run before
 * undo.
 */
package app.editor.command;

import app.util.Preconditions;
import app.config.Clip;
import app.sequencer.ui.SeqUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DeleteIndicesAction extends Action {

    private int[] indices;
    private byte[] snapshot;
    private Clip target;

    public DeleteIndicesAction(Clip target, int[] indices) {
        super(403);
        this.target = target;
        this.indices = Arrays.copyOf(indices, indices.length);  // by value
    }

    @Override
    public void execute() {
        Preconditions.check(this.indices != null);
        snapshot = target.events.toBytes();
        // Each index goes to removeByTrack in array order; SeqUtils decides which events match.
        for (int i = 0; i < this.indices.length; i++) {
            SeqUtils.removeByTrack(target.events.getEvents(), this.indices[i]);
        }
        target.notifyListeners(104, null, null);
    }

    @Override
    public void undo() {
        ByteBuffer bb = ByteBuffer.wrap(snapshot);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The list is cleared before reading, so the restored events replace the current ones
        // instead of adding to them.
        target.events.clear();
        target.events.readFrom(bb);
        target.notifyListeners(104, null, null);
    }
}
