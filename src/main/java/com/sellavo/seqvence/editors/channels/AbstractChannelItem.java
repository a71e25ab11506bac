/*
 * Base view for a channel row that keeps a zero-based index and a state bit field, forwards its
 * own taps and long presses to a ChannelItemListener, and maps selection and activation onto the
 * view's selected and activated flags. Subclasses fill the protected view fields and implement
 * updateVisuals, which setState and setChannelActivated call after storing the new value.
 * channelNumberView must be assigned before setIndex runs, because updateNumber writes to it
 * without a null check.
 */
package com.sellavo.seqvence.editors.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellavo.seqvence.editors.view.TextViewDiode;
import com.sellavo.seqvence.editors.view.TextViewHighlight1;

public abstract class AbstractChannelItem extends FrameLayout implements ChannelItem,
        View.OnClickListener, View.OnLongClickListener {

    protected ChannelItemListener listener;
    protected int index;

    protected TextViewDiode diodeView;
    protected TextView titleView;
    protected TextViewHighlight1 channelNumberView;
    protected TextViewHighlight1 highlightView;

    protected int state;

    public AbstractChannelItem(Context context) {
        super(context);
    }

    public AbstractChannelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractChannelItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateNumber() {
        // Shows the number one-based, so index 0 displays as 1.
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
        return isSelected();
    }

    @Override
    public boolean isChannelActivated() {
        return isActivated();
    }

    protected abstract void updateVisuals();

    /**
     * Only the lowest set bit among 1, 2 and 4 decides the result; for example state 6 takes the
     * bit-2 branch and clears both highlights. With none of these bits set, both views keep
     * whatever highlight they had.
     */
    protected void refreshHighlight() {
        if (highlightView == null || channelNumberView == null)
            return;

        if ((state & 1) != 0) {
            highlightView.setHighlight(false);
            channelNumberView.setHighlight(true);
        } else if ((state & 2) != 0) {
            highlightView.setHighlight(false);
            channelNumberView.setHighlight(false);
        } else if ((state & 4) != 0) {
            highlightView.setHighlight(true);
            channelNumberView.setHighlight(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Reacts only when the click came from this view itself, not from a child that shares this
        // listener.
        if (listener != null && v == this) {
            listener.onChannelTap(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && v == this) {
            listener.onChannelLongPress(this);
        }

        // true indicates event was handled, prevents generation of longclick->click
        return true;
    }

    @Override
    public void setChannelActivated(boolean activated) {
        // The flag is set before updateVisuals so subclasses can read isActivated() there.
        this.setActivated(activated);
        this.updateVisuals();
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
        // Unlike activation, changing selection does not call updateVisuals.
        this.setSelected(selected);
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
     * Volume and pan are ignored in this base; subclasses may override.
     */
    public void setVolume(int volume) {
    }

    public void setPan(float pan) {
    }

}
