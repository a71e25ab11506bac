/*
 * A runnable that makes the main activity's FAB visible when it runs.
 */
package com.sellavo.seqvence.editors.activities;

import android.view.View;

import co.seqvence.seqvence2.free.R;

class FabShowRunnable implements Runnable {

  final MainActivityBase activity;

  FabShowRunnable(MainActivityBase activity) {
    this.activity = activity;
  }

    @Override
    public void run() {
        // The layout must contain a view with id fab, or this call throws.
        activity.findViewById(R.id.fab).setVisibility(View.VISIBLE);
    }
}
