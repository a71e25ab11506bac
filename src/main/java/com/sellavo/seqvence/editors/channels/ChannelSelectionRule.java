/*
 * Strategy deciding how taps and long presses change activation and selection across the channel
 * list.
 */
package com.sellavo.seqvence.editors.channels;

public interface ChannelSelectionRule {

    public void handleLongPress(ViewChannelsNew channelsList, ChannelItem item);
    public void handleTap(ViewChannelsNew channelsList, ChannelItem item);

}
