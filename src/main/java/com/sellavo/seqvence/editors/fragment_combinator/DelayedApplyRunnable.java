package com.sellavo.seqvence.editors.fragment_combinator;

/**
 * Scrolls a cell of a group into view once the views are laid out.
 */
class DelayedApplyRunnable implements Runnable
{
    final FragmentCombinator owner;
    final int trackIndex;
    final int cellIndex;

    DelayedApplyRunnable(FragmentCombinator owner, int trackIndex, int cellIndex)
    {
        this.owner = owner;
        this.trackIndex = trackIndex;
        this.cellIndex = cellIndex;
    }

    @Override
    public void run()
    {
        CombinatorGroupView group = owner.getGroupView(trackIndex);
        if (group != null)
        {
            group.scrollToCell(cellIndex);
        }
    }
}
