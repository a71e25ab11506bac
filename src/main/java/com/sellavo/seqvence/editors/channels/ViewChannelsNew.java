/*
 * Scrolling container that inflates a fixed twelve-channel drum layout, looks up each row by id,
 * numbers it and makes itself that row's listener. Taps and long presses are first passed to the
 * selection rule, which changes activation and selection on the rows, and are then forwarded with
 * the row's index to the ChannelsListener; other row events are forwarded by index only. The
 * container also answers the rule's queries about activated and selected counts, and lets callers
 * push titles, activation and mute/solo state down to the rows.
 */
package com.sellavo.seqvence.editors.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels_drums.ChannelDrumsNew;
import com.sellavo.seqvence.editors.view.SyncedScrollView;

import java.util.Arrays;

public class ViewChannelsNew extends SyncedScrollView implements
        ChannelItem.ChannelItemListener {

    private ChannelDrumsNew[] channels;
    private ChannelsListener listener;
    private int channelCount;

    /**
     * Used by onChannelTap and onChannelLongPress; it calls back into getNumActivated,
     * getNumSelected and clearActivation on this view.
     */
    private ChannelSelectionRule selectionRule = new DefaultChannelSelection();
    private ChannelIdList idList = new ChannelIdList();

    public ViewChannelsNew(Context context) {
        super(context);

        initChannels(context);
    }

    public ViewChannelsNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        initChannels(context);
    }

    public ViewChannelsNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initChannels(context);
    }

    /**
     * Called from every constructor after super, so channels is filled before any other method can
     * run. findViewById must return a ChannelDrumsNew for each of the twelve ids; otherwise the
     * assignment fails on the cast or setIndex fails on a null row.
     */
    private void initChannels(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_drum_channels_12_new, this);

        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);

        // Must not exceed the twelve ids ChannelIdList holds.
        channelCount = 12;
        channels = new ChannelDrumsNew[channelCount];

        for (int i = 0; i < channelCount; i++) {
            final int id = idList.getChannelId(i);
            channels[i] = findViewById(id);
            channels[i].setIndex(i);
            channels[i].setListener(this);
        }

    }

    public void clearSelection() {
        for (int i = 0; i < channels.length; i++)
            channels[i].setChannelSelected(false);
    }

    public int getActivatedItemPosition() {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isChannelActivated())
                return i;
        }

        // -1 means no row is activated.
        return -1;
    }

    public int getNumActivated() {
        int count = 0;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isChannelActivated())
                count++;
        }
        return count;
    }

    public int getNumChannels() {
        return channelCount;
    }

    public int getNumSelected() {
        int count = 0;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isChannelSelected())
                count++;
        }
        return count;
    }

    public int[] getSelectedChannels() {
        // Sized for the case where every row is selected, then trimmed to the count; for example,
        // with rows 2 and 5 selected the result is [2, 5].
        int[] selected = new int[channels.length];
        int count = 0;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isChannelSelected()) {
                selected[count] = i;
                count++;
            }
        }
        return Arrays.copyOf(selected, count);
    }

    public int getSelectedItemPosition() {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].isChannelSelected())
                return i;
        }

        // Returns the first selected row, or -1 when none is selected.
        return -1;
    }

    @Override
    public void onChannelLongPress(ChannelItem item) {
        // The rule runs before the listener call, so the listener already sees the updated
        // activation and selection.
        selectionRule.handleLongPress(this, item);
        if (listener != null)
            listener.onChannelLongPress(item.getIndex());
    }

    @Override
    public void onChannelTap(ChannelItem item) {
        selectionRule.handleTap(this, item);
        if (listener != null)
            listener.onChannelTap(item.getIndex());
    }

    @Override
    public void onChannelToggled(ChannelItem item, boolean enabled) {
    }

    @Override
    public void onNumberClick(ChannelItem item) {
        if (listener != null)
            listener.onNumberClick(item.getIndex());
    }

    @Override
    public void onSettingsAction(ChannelItem item, int action) {
        // The row's action code is passed through unchanged.
        if (listener != null)
            listener.onChannelAction(item.getIndex(), action);
    }

    @Override
    public void onSoloClick(ChannelItem item) {
        if (listener != null)
            listener.onSoloClick(item.getIndex());
    }

    @Override
    public void onVolumeChanged(ChannelItem item, int volume) {
        if (listener != null)
            listener.onChannelVolumeChanged(item.getIndex(), volume);
    }

    @Override
    public void onPanChanged(ChannelItem item, float pan) {
    }

    public void refreshChannel(int channel) {
        // Out-of-range channels are ignored instead of throwing.
        if (channel >= 0 && channel < channels.length)
            channels[channel].refreshDiode();
    }

    public void setActivatedChannel(int channel) {
        // Does not clear other rows, so calling this while another row is activated leaves two
        // activated, which DefaultChannelSelection rejects on the next gesture.
        if (channel >= 0 && channel < channels.length)
            channels[channel].setChannelActivated(true);
    }

    public void setChannelTitle(int index, String title) {
        // No range check here, unlike refreshChannel, so an index outside 0 to 11 throws.
        channels[index].setTitle(title);
    }

    public void clearActivation() {
        for (int i = 0; i < channels.length; i++)
            channels[i].setChannelActivated(false);
    }

    public void setChannelsMuteSoloState(int[] stateArr) {
        // Extra entries on either side are ignored.
        int n = Math.min(stateArr.length, channels.length);
        for (int i = 0; i < n; i++) {
            int state = channels[i].getState();
            // the low four bits hold the mute/solo state
            state &= ~0xf;
            // The other bits of the state are kept, and stateArr[i] is ORed in unmasked. For
            // example, state 0x13 with new value 0x4 becomes 0x10 after masking, then 0x14.
            state |= stateArr[i];
            channels[i].setState(state);
        }
    }

    public void setListener(ChannelsListener listener) {
        this.listener = listener;
    }

    /**
     * Receives row events by channel index instead of by item.
     */
    public interface ChannelsListener {
        void onChannelAction(int channel, int action);

        void onChannelLongPress(int channel);

        void onChannelTap(int channel);

        void onChannelVolumeChanged(int channel, int volume);

        void onNumberClick(int channel);

        void onSoloClick(int channel);
    }
}
