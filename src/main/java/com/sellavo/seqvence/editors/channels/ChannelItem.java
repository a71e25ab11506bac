/*
 * Contract for a channel row view: a fixed index plus two independent flags, activated and
 * selected, with a nested listener through which a row reports user actions to its owner.
 */
package com.sellavo.seqvence.editors.channels;

public interface ChannelItem {

    int getIndex();
    boolean isChannelActivated();
    void setChannelActivated(boolean activated);

    void setChannelSelected(boolean selected);
    boolean isChannelSelected();


    /**
     * Every callback receives the reporting item, so one listener can serve many rows and read
     * each one's index.
     */
    public interface ChannelItemListener {
        public void onNumberClick(ChannelItem item);
        public void onSettingsAction(ChannelItem item, int action);
        public void onChannelToggled(ChannelItem item, boolean enabled);
        public void onSoloClick(ChannelItem item);
        public void onChannelLongPress(ChannelItem item);
        public void onChannelTap(ChannelItem item);
        public void onVolumeChanged(ChannelItem item, int volume);
        public void onPanChanged(ChannelItem item, float pan);
    }
}
