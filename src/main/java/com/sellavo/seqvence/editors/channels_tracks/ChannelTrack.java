/*
 * Compact track channel row whose look depends on bit 0x10 of state. With the bit set, it shows
 * its controls group and refreshes the inherited highlight. Without it, the controls are removed
 * from layout, and an add button appears only while the channel is activated. It inflates
 * channel_compact_tracks and binds the shared views the same way as the drum row. Its own onClick
 * reports a tap on the row as onChannelTap and a tap on the add button as settings action 4.
 */
package com.sellavo.seqvence.editors.channels_tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.AbstractChannelItem;

// Compact channel item for the track layout; shows its controls group or an add button depending on state.

public class ChannelTrack extends AbstractChannelItem {

    /**
     * Wraps the row's controls; set to GONE whenever bit 0x10 of state is clear.
     */
    private ViewGroup controlsGroup;
    /**
     * Shown only when bit 0x10 is clear and the channel is activated.
     */
    private ImageView addButton;

    public ChannelTrack(Context context) {
        super(context);
        initViews(context);
    }

    public ChannelTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChannelTrack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.channel_compact_tracks, this);

        titleView = findViewById(R.id.textTitle);
        diodeView = findViewById(R.id.textDiode);
        highlightView = findViewById(R.id.textSolo);
        channelNumberView = findViewById(R.id.textChanNum);

        channelNumberView.setOnClickListener(this);
        highlightView.setOnClickListener(this);

        channelNumberView.setStateBackgrounds(R.drawable.circle_stroke_primary1, R.drawable.circle_stroke_white);
        channelNumberView.setStateTextColors(getResources().getColor(R.color.colorPrimary1), getResources().getColor(R.color.colorWhite));

        highlightView.setStateBackgrounds(R.drawable.circle_primary1, R.drawable.circle_secondary3);
        highlightView.setStateTextColors(getResources().getColor(R.color.colorPrimary2), getResources().getColor(R.color.colorPrimary1));

        controlsGroup = findViewById(R.id.groupControls);
        addButton = findViewById(R.id.btnAddNew);
        if (addButton != null) {
            addButton.setOnClickListener(this);
        }

        setState(1);

        setOnClickListener(this);
        setOnLongClickListener(this);

    }

    @Override
    protected void updateVisuals() {
        // Example: state 0x11 shows the controls and refreshes the highlight. State 1 hides the
        // controls and, unless the channel is activated, the add button as well. GONE frees the
        // views' space in the row.
        if ((state & 0x10) != 0) {
            controlsGroup.setVisibility(VISIBLE);
            addButton.setVisibility(GONE);
            refreshHighlight();
        } else {
            controlsGroup.setVisibility(GONE);
            if (isChannelActivated()) {
                addButton.setVisibility(VISIBLE);
            } else {
                addButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The number and highlight views also send clicks here but match neither branch, so this
        // override makes no listener call for them.
        if (v == this) {
            if (listener != null) {
                listener.onChannelTap(this);
            }
        }
        else if (v == addButton) {
            if (listener != null) {
                listener.onSettingsAction(this, 4);
            }
        }
    }
}
