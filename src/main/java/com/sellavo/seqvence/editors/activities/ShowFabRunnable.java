/*
 * Makes the host's fab view visible, then calls showQuickStart, when run on the host.
 */
package com.sellavo.seqvence.editors.activities;

import android.view.View;

import co.seqvence.seqvence2.free.R;

class ShowFabRunnable implements Runnable {

    final MainActivityBase host;

    ShowFabRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.findViewById(R.id.fab).setVisibility(View.VISIBLE);
        host.showQuickStart();
    }
}
