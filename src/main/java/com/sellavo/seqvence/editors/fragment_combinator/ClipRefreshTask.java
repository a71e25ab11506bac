/*
 * Runnable that, when run, calls updateProjectName on the FragmentCombinator it was built with.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

class ClipRefreshTask implements Runnable
{
    final FragmentCombinator owner;

    ClipRefreshTask(FragmentCombinator owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.updateProjectName();
    }
}
