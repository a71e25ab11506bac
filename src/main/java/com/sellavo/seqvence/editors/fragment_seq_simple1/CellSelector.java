/*
 * Tracks one selected cell and one loop range across the grids of the inherited groups list.
 * Selection lives in each group's grid.selected, where -1 means none. selectCell clears every grid
 * before it sets one, so at most one grid holds a selection. The two getters scan the groups in
 * the same order and stop at the first selected grid, so they always report the same group. The
 * loop start, end and enabled values are written identically to every grid.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import java.util.List;

public class CellSelector extends GroupList {
    public CellSelector(List<ViewControlGroup> list) {
        super(list);
    }

    /**
     * Matches only an item whose start equals cell, so a cell in the middle of a multi-cell item
     * returns null. An out-of-range group also returns null.
     */
    public SeqItem findCell(int group, int cell) {
        if (group < 0 || group >= groups.size())
            return null;
        ViewControlGroup viewControlGroup = groups.get(group);
        for (int i = 0; i < viewControlGroup.grid.items.size(); ++i) {
            SeqItem seqItem = viewControlGroup.grid.items.get(i);
            if (seqItem.start == cell)
                return seqItem;
        }
        return null;
    }

    /**
     * An out-of-range group, such as the -1 saved when nothing was selected, leaves every grid
     * cleared.
     */
    public void selectCell(int group, int cell) {
        clearSelection();
        if (group >= 0 && group < groups.size()) {
            ViewControlGroup instrGroup = groups.get(group);
            instrGroup.grid.selected = cell;
        }
    }

    public int getSelectedCellIndex() {
        for (int i = 0; i < groups.size(); ++i) {
            ViewControlGroup instrGroup = groups.get(i);
            if (instrGroup.grid.selected != -1) {
                return instrGroup.grid.selected;
            }
        }
        return -1;
    }

    public int getSelectedGroupIndex() {
        for (int i = 0; i < groups.size(); ++i) {
            ViewControlGroup instrGroup = groups.get(i);
            if (instrGroup.grid.selected != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same end value goes to every grid, so any one grid can be read for the whole range.
     */
    public void setLoopEnd(int loopEnd) {
        for (ViewControlGroup instrGroup : groups) {
            instrGroup.grid.rangeEnd = loopEnd;
        }
    }

    public void clearSelection() {
        for (ViewControlGroup instrGroup : groups) {
            instrGroup.grid.selected = -1;
        }
    }

    public void clearCells() {
        for (ViewControlGroup instrGroup : groups) {
            instrGroup.grid.items.clear();
        }
    }

    public void setLoopStart(int loopStart) {
        for (ViewControlGroup instrGroup : groups) {
            instrGroup.grid.rangeStart = loopStart;
        }
    }

    public SeqGrid getGroup(int index) {
        if (index >= 0 && index < groups.size()) {
            return groups.get(index).grid;
        }
        return null;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        for (ViewControlGroup instrGroup : groups) {
            instrGroup.grid.enabled = loopEnabled;
        }
    }
}
