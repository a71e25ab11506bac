/*
 * Moves the host's viewPager to page index 1, the second page because indexes start at 0.
 */
package com.sellavo.seqvence.editors.activities;

class SetPagerPageRunnable implements Runnable {

    final MainActivityBase host;

    SetPagerPageRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.viewPager.setCurrentItem(1);
    }
}
