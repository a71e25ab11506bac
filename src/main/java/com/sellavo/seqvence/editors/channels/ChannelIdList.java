/*
 * Maps a channel position from 0 to 11 to the resource id of its view in the channel layout.
 */
package com.sellavo.seqvence.editors.channels;

import app.sequencer.ui.Marker;

import co.seqvence.seqvence2.free.R;

import java.util.Arrays;
import java.util.List;

public class ChannelIdList implements Marker {

    private List<Integer> channelIds = Arrays.asList(
            R.id.chn1, R.id.chn2, R.id.chn3, R.id.chn4, R.id.chn5, R.id.chn6,
            R.id.chn7, R.id.chn8, R.id.chn9, R.id.chn10, R.id.chn11, R.id.chn12
    );

    /**
     * An index outside 0 to 11 throws IndexOutOfBoundsException from List.get.
     */
    public int getChannelId(int index ) {
        return channelIds.get(index);
    }

}
