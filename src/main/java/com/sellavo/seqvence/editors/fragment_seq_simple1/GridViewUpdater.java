/*
 * Passes the song model and redraw requests on to every group's seqView. postInvalidateOnAnimation
 * schedules each redraw for the next animation frame instead of drawing at once.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import app.config.Sequence;

import java.util.List;

public class GridViewUpdater extends GroupList {

    public GridViewUpdater(List<ViewControlGroup> groups) {
        super(groups);
    }

    public void setModel(Sequence config) {
        for (ViewControlGroup group: groups) {
            group.seqView.setModel(config);
        }
    }

    public void invalidateViews() {
        for (ViewControlGroup group: groups) {
            group.seqView.postInvalidateOnAnimation();
        }
    }
}
