/*
 * Base view for a channel row with a volume slider: it keeps a zero-based index and state bits,
 * routes clicks on its child controls to a ChannelItemListener by view id, and reports slider
 * moves made by the user as volume changes. Selection is not supported: isChannelSelected always
 * returns false and setChannelSelected ignores its argument, so these rows never count toward
 * selection totals. Subclasses supply the views and implement updateVisuals, which setState calls
 * after storing the new state.
 */
package com.sellavo.seqvence.editors.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.TextViewHighlight1;

public abstract class SliderChannelItem extends FrameLayout implements ChannelItem,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    protected ViewGroup container;
    protected ChannelItemListener listener;
    protected int index;

    protected TextView titleView;
    protected TextViewHighlight1 channelNumberView;
    protected TextViewHighlight1 highlightView;

    protected SeekBar volumeSlider;

    protected int state;

    public SliderChannelItem(Context context) {
        super(context);
    }

    public SliderChannelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderChannelItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateNumber() {
        // Displays index + 1, so index 0 shows as 1; channelNumberView must be assigned before
        // setIndex.
        channelNumberView.setText(Integer.toString(index + 1));
    }

    @Override
    public int getIndex() {
        return index;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean isChannelSelected() {
        return false;
    }

    @Override
    public boolean isChannelActivated() {
        return isActivated();
    }

    protected abstract void updateVisuals();

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        // The settings, replace-sound and add-new buttons share one callback and are told apart by
        // action codes 2, 3 and 4. A click from any other view is ignored.
        if (v.getId() == R.id.textChanNum)
            listener.onNumberClick(this);
        else if (v.getId() == R.id.textSolo)
            listener.onSoloClick(this);
        else if (v.getId() == R.id.imgBtnSettings)
            listener.onSettingsAction(this, 2);
        else if (v.getId() == R.id.imgBtnReplaceSound)
            listener.onSettingsAction(this, 3);
        else if (v.getId() == R.id.btnAddNew)
            listener.onSettingsAction(this, 4);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are reported, so the programmatic setProgress in setVolume does not echo
        // back to the listener as a volume change.
        if (volumeSlider != null && fromUser) {
            if (listener != null)
                listener.onVolumeChanged(this, progress);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void setChannelActivated(boolean activated) {
        // Only sets the view flag; updateVisuals is not called, so activation-dependent visuals
        // wait for the next setState.
        setActivated(activated);
    }

    public void setIndex(int index) {
        this.index = index;
        this.updateNumber();
    }

    public void setListener(ChannelItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChannelSelected(boolean selected) {
    }

    public void setState(int state) {
        this.state = state;
        this.updateVisuals();
    }

    public void setTitle(String title) {
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Does nothing when no slider view was assigned.
     */
    public void setVolume(int volume) {
        if (volumeSlider != null)
            volumeSlider.setProgress(volume);
    }

    public void setPan(float pan) {

    }

}
