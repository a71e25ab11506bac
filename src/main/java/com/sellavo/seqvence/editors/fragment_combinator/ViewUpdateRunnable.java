package com.sellavo.seqvence.editors.fragment_combinator;

/**
 * Clears the selection made for an editor that has just been opened.
 */
class ViewUpdateRunnable implements Runnable
{
    final FragmentCombinator owner;

    ViewUpdateRunnable(FragmentCombinator owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.resetSelection();
    }
}
