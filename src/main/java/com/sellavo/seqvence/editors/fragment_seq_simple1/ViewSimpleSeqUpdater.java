/*
 * Applies each playback-overlay setting to every group's overlayView, so all rows share one
 * measure length, measure period, playhead position and active flag. refreshViews only invalidates
 * and changes no state.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import java.util.List;

public class ViewSimpleSeqUpdater extends GroupList {

    public ViewSimpleSeqUpdater(List<ViewControlGroup> groups) {
        super(groups);
    }

    public void refreshViews() {
        for (ViewControlGroup group: groups) {
            group.overlayView.invalidate();
        }
    }

    /**
     * This takes the bar length in ticks, while setMeasurePeriod takes milliseconds per bar.
     */
    public void setMeasureLength(int measureLength) {
        for (ViewControlGroup group: groups) {
            group.overlayView.setMeasurePpqLen(measureLength);
        }
    }

    public void setMeasurePeriod(double period) {
        for (ViewControlGroup group: groups) {
            group.overlayView.setMeasurePeriodMilsec(period);
        }
    }

    public void setCurrentPpq(int ppq) {
        for (ViewControlGroup group: groups) {
            group.overlayView.setCurrPpq(ppq);
        }
    }

    public void setActive(boolean active) {
        for (ViewControlGroup group: groups) {
            group.overlayView.setActive(active);
        }
    }
}
