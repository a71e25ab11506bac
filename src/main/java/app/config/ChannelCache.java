/*
 * Holds a SparseArray of ControlEvent values keyed by int, created with room for 64.
 */
package app.config;

import android.util.SparseArray;

import app.event.ControlEvent;

public class ChannelCache {

    private SparseArray<ControlEvent> instruments;

    public ChannelCache() {
        instruments = new SparseArray<>(64);
    }

}
