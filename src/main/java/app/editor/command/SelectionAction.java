/*
 * Abstract base for actions on a selection of event refs in one track. It holds the target, the
 * selection, a time delta and a track shift, which callers set before execute.
 */
package app.editor.command;

import app.config.Track;
import app.sequencer.ui.SeqUtils.EventRef;
import java.util.List;

public abstract class SelectionAction extends Action {

    protected int delta, shift;
    protected List<EventRef> selection;
    protected Track target;

    public SelectionAction(int kind) {
        super(kind);
    }


    public void setTarget(Track target) {
        this.target = target;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setSelection(List<EventRef> selection) {
        this.selection = selection;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

}
