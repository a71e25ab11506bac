/*
 * Removes the events matched by a list of refs from a track. The events are snapshotted first, so
 * the inherited undo can restore them. The removed events are collected and passed to listeners
 * with code 5.
 */
package app.editor.command;

import app.config.Track;
import app.event.EventBase;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.SeqUtils.EventRef;
import java.util.ArrayList;
import java.util.List;

public class RemoveEventsAction extends SnapshotAction {

    private List<EventRef> ranges;

    // region Lifecycle
    public RemoveEventsAction() {
        super(1, "remove events");
    }
    //endregion

    //region Lifecycle
    @Override
    public void execute() {
        snapshot = target.events.toBytes();
        ArrayList<EventBase> trash = new ArrayList<>();
        SeqUtils.removeEvents(target.events, ranges, trash);
        target.notifyListeners(5, trash, null);
    }
    //endregion

    //region Undo
    @Override
    public void undo() {
        super.undo();
    }
    //endregion

    //region Helpers
    public void setTarget(Track target) {
        this.target = target;
    }

    /**
     * The list is kept by reference, so later changes by the caller affect the next execute.
     */
    public void setRanges(List<EventRef> ranges) {
        this.ranges = ranges;
    }

    public void setRange(EventRef range) {
        // Replaces the current refs with the single given one, creating the list on first use. If
        // the list came from setRanges, the caller's list is cleared too.
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        ranges.clear();
        ranges.add(range);
    }

    public void setRange(int ppq, int track) {
        setRange(new EventRef(ppq, track));
    }
    //endregion

}
