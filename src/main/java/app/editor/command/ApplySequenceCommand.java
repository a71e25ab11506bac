/*
 * Copies tracks from a serialized event list into the project's events, pairing each source track
 * id by index with a destination track position. execute first snapshots the whole event list as
 * bytes, then replaces each destination's events with the source track's events retagged to that
 * position. undo clears the list and reloads that snapshot, so undo is only meaningful after
 * execute has run.
 */
package app.editor.command;

import app.config.Clip;
import app.config.EventList;
import app.event.EventBase;
import app.sequencer.ui.SeqUtils;
import app.util.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplySequenceCommand extends Action {


    private Clip project;
    private byte[] data;
    private int[] trackIds;
    private int[] positions;

    private byte[] undoData;

    public ApplySequenceCommand(Clip project, byte[] data, int[] trackIds, int[] positions) {
        super(402);

        this.project = project;
        // The arrays are copied, so later changes to the caller's arrays don't change what execute
        // applies.
        this.data = Arrays.copyOf(data, data.length);
        this.trackIds = Arrays.copyOf(trackIds, trackIds.length);
        this.positions = Arrays.copyOf(positions, positions.length);
    }

    @Override
    public void execute() {
        Preconditions.checkArgument(positions != null);
        Preconditions.checkArgument(positions.length > 0);

        // The snapshot is taken before any change, so undo restores the exact pre-command state.
        undoData = project.events.toBytes();

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        EventList loaded = new EventList();
        loaded.readFrom(bb);


        // Unpaired entries are ignored; for example, 3 track ids with 2 positions apply only two
        // tracks.
        int count = Math.min(trackIds.length, positions.length);
        for (int i = 0; i < count; i++) {

            int trackId = trackIds[i];
            int position = positions[i];

            // The destination is cleared even when the source track has no events, which leaves
            // that position empty.
            SeqUtils.removeByTrack(project.events.getEvents(), position);


            List<EventBase> result = new ArrayList<>();
            SeqUtils.collectByTrack(loaded.getEvents(), trackId, result);

            if (result.size() > 0) {

                for (EventBase n : result) {
                    // Each copied event is retagged to the destination track before it is
                    // inserted.
                    n.track = position;
                }

                SeqUtils.insertEvents(project.events, result);
            }
        }


        project.notifyListeners(104, null, null);
    }

    @Override
    public void undo() {

        ByteBuffer bb = ByteBuffer.wrap(undoData);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        project.events.clear();
        project.events.readFrom(bb);

        project.notifyListeners(104, null, null);
    }
}
