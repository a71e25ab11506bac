/*
 * Horizontal scroll view kept in step with a shared IndexedState. Its own scroll changes are
 * pushed into the state with itself as the source, and any event it receives scrolls it to the
 * state's row index.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.base.Listener;
import app.base.Notifier;

public class SyncedScrollView extends HorizontalScrollView implements Listener {

    private IndexedState sync;

    public SyncedScrollView(Context context) {
        super(context);
    }

    @Override
    public void onEvent(Notifier n, int e, Object m) {
        // Any notifier or event code moves it; only the horizontal position follows the state, and
        // setViewsSync must have been called first.
        scrollTo(sync.getRowIndex(), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (sync != null) {
            sync.setRowIndex(l, this);
        }
    }

    public void setViewsSync(IndexedState ts) {
        sync = ts;
    }

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
