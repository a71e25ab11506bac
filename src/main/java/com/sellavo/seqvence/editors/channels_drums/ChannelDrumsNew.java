package com.sellavo.seqvence.editors.channels_drums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.ChannelItem;
import com.sellavo.seqvence.editors.view.TextViewDiode;

// Compact channel item for the drum layout with a title button, a diode and an index number.

public class ChannelDrumsNew extends FrameLayout implements ChannelItem, View.OnClickListener,
        View.OnLongClickListener {

    protected int state;
    protected int index;
    protected TextViewDiode diode;
    protected ChannelItem.ChannelItemListener listener;
    protected Button titleButton;
    protected TextView indexView;

    public ChannelDrumsNew(Context context) {
        super(context);
        initViews(context);
    }

    public ChannelDrumsNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChannelDrumsNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Both the item and the title button call onClick: the title button opens the channel
     * settings, a tap on the item itself is reported as a channel tap.
     */
    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.channel_compact_new, this);

        titleButton = findViewById(R.id.btnChanTitle);
        titleButton.setOnClickListener(this);
        diode = findViewById(R.id.textDiode);
        indexView = findViewById(R.id.textIndex);

        setState(1);

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    // Update channel index text view
    private void updateIndexText() {
        if (indexView != null) {
            // The index is zero-based and shown one-based: index 0 displays "1". A layout without
            // textIndex skips the text.
            indexView.setText(Integer.toString(index + 1));
        }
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

    // Triggers the diode indicator
    public void refreshDiode() {
        // If the layout has no textDiode, refreshDiode does nothing.
        if (diode != null) {
            diode.startFade();
        } }

    // Called after the state or activation changes
    protected void onStateChanged() {
        updateDisplay();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped, not queued.
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.btnChanTitle) {
                listener.onSettingsAction(this, 2);
            } else if (v == this) {
                listener.onChannelTap(this);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            if (v == this) {
                listener.onChannelLongPress(this);
            }
        }
        // Returns true even with no listener, so every long press is consumed and no click follows
        // it.
        return true;
    }

    @Override
    public void setChannelActivated(boolean active) {
        setActivated(active);
        // Activation goes through onStateChanged so updateDisplay runs. setChannelSelected does not
        // trigger it.
        onStateChanged();
    }

    public void setIndex(int index) {
        this.index = index;
        updateIndexText();
    }

    public void setListener(ChannelItemListener listener) {
        this.listener = listener;
    }

    public void setPan(float level) {
        // no implementation
    }

    public void setVolume(int level) {
        // no implementation
    }

    @Override
    public void setChannelSelected(boolean selected) {
        setSelected(selected);
    }

    public void setState(int state) {
        this.state = state;
        onStateChanged();
    }

    public void setTitle(String title) {
        titleButton.setText(title);
    }

    /**
     * Empty here, so state and activation changes have no visible effect unless a subclass
     * overrides this.
     */
    protected void updateDisplay() {
    }
}
