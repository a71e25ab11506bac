/*
 * Keeps a vertical scroll position in step with a shared IndexedState. Its own scroll changes are
 * written there, and when it is notified as a Listener it scrolls to the offset the state holds.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.base.Listener;
import app.base.Notifier;

public class ScrollViewChannels extends ScrollView implements Listener {


    private IndexedState syncTarget;

    public ScrollViewChannels(Context context) {
        super(context);
    }

    @Override
    public void onEvent(Notifier sender, int what, Object arg) {
        // setViewsSync must be called before any event arrives, since syncTarget is used here
        // directly.
        scrollTo(0, syncTarget.getColIndex());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (syncTarget != null) {
            // Passes the new top offset, with this view itself as the second argument.
            syncTarget.setColIndex(t, this);
        }
    }

    public void setViewsSync(IndexedState indexedState) {
        syncTarget = indexedState;
    }

    public ScrollViewChannels(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewChannels(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
