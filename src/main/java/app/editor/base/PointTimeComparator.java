/*
 * Orders ranges by ascending start tick only and returns 0 for equal starts, so a stable sort
 * keeps their prior order; collectMarkers sorts placement ranges with it.
 */
package app.editor.base;

import app.sequencer.ui.SeqUtils;

import java.util.Comparator;

class PointTimeComparator implements Comparator<SeqUtils.Range> {

    final AbstractSequencerFragment owner;

    PointTimeComparator(AbstractSequencerFragment owner) {
        this.owner = owner;
    }

    @Override
    public int compare(SeqUtils.Range o1, SeqUtils.Range o2) {

        int res = 0;
        if (o1.start < o2.start) {
            res = -1;
        } else if (o1.start > o2.start) {
            res = 1;
        }
        return res;
    }
}
