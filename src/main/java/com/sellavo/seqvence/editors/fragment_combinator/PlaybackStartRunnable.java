/*
 * Gets the group view for trackIndex from the fragment and asks its parents to scroll all of it on
 * screen; a null group is skipped.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

import android.graphics.Rect;

/**
 * Scrolls a whole group into view once the views are laid out.
 */
class PlaybackStartRunnable implements Runnable
{
    final FragmentCombinator owner;
    final int trackIndex;

    PlaybackStartRunnable(FragmentCombinator owner, int trackIndex)
    {
        this.owner = owner;
        this.trackIndex = trackIndex;
    }

    @Override
    public void run()
    {
        CombinatorGroupView group = owner.getGroupView(trackIndex);
        if (group != null)
        {
            // The rectangle is in the group's own coordinates, so it spans the whole view.
            group.requestRectangleOnScreen(new Rect(0, 0, group.getWidth(), group.getHeight()));
        }
    }
}
