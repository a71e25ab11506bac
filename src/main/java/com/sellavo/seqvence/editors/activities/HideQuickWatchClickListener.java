package com.sellavo.seqvence.editors.activities;

import android.view.View;

/**
 * Hides the quick watch view and remembers that it was removed
 */
class HideQuickWatchClickListener implements View.OnClickListener {

    final MainActivityBase host;
    final View view;

    HideQuickWatchClickListener(MainActivityBase host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        // Hides the view captured at construction, not the clicked one.
        this.view.setVisibility(View.GONE);
        // commit() writes synchronously, so QUICK_WATCH_REMOVED is stored before onClick returns.
        host.getPreferences(0).edit().putBoolean("QUICK_WATCH_REMOVED", true).commit();
    }
}
