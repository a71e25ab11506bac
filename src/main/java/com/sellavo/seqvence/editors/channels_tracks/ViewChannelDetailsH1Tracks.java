/*
 * Builds the detailed track channel panel. It is set up like the drum panel from
 * channel_details_3horiz, with the slider, settings and replace buttons routed to this panel, but
 * it is drawn differently. Bit 0x10 of state decides whether the controls container is visible at
 * all. Only when it is visible do bits 1, 2 and 4 choose which circle is lit. The panel starts at
 * state 1, which has bit 0x10 clear, so the container begins invisible.
 */
package com.sellavo.seqvence.editors.channels_tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.SliderChannelItem;

// Detailed channel item for the track layout with a volume slider, settings and replace buttons.
public class ViewChannelDetailsH1Tracks extends SliderChannelItem {

    public ViewChannelDetailsH1Tracks(Context context) {
        super(context);
        initViews(context);
    }

    public ViewChannelDetailsH1Tracks(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewChannelDetailsH1Tracks(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.channel_details_3horiz, this);

        highlightView = findViewById(R.id.textSolo);
        channelNumberView = findViewById(R.id.textChanNum);
        container = findViewById(R.id.groupControls);
        // Used as the slider only if it is a SeekBar, and only then gets this panel as its seek
        // listener.
        View pairView = findViewById(R.id.seekVolume);

        if (pairView instanceof SeekBar) {
            volumeSlider = (SeekBar) pairView;
            if (volumeSlider != null) {
                volumeSlider.setOnSeekBarChangeListener(this);
            }
        }

        channelNumberView.setOnClickListener(this);
        highlightView.setOnClickListener(this);
        channelNumberView.setStateBackgrounds(R.drawable.circle_stroke2dp_primary1_inset, R.drawable.circle_stroke2dp_white_inset);
        channelNumberView.setStateTextColors(getResources().getColor(R.color.colorPrimary1), getResources().getColor(R.color.colorWhite));

        highlightView.setStateBackgrounds(R.drawable.circle_primary3_inset, R.drawable.circle_secondary3_inset);
        highlightView.setStateTextColors(getResources().getColor(R.color.colorPrimary2), getResources().getColor(R.color.colorPrimary1));

        View optionButtonView = findViewById(R.id.imgBtnSettings);
        // No null check here, so the layout must provide imgBtnSettings; the replace button is
        // optional.
        optionButtonView.setOnClickListener(this);

        View replaceButtonView = findViewById(R.id.imgBtnReplaceSound);
        if (replaceButtonView != null) {
            replaceButtonView.setOnClickListener(this);
        }

        setState(1);
    }

    @Override
    protected void updateVisuals() {
        if ((state & 0x10) != 0) {
            container.setVisibility(View.VISIBLE);
            // The first matching bit wins: 0x11 or 0x13 turns both off, 0x12 lights only the
            // number, 0x14 lights only the highlight, and 0x10 alone changes neither. In the drum
            // panel, bit 1 lights the number instead.
            if ((state & 1) != 0) {
                highlightView.setHighlight(false);
                channelNumberView.setHighlight(false);
            } else if ((state & 2) != 0) {
                highlightView.setHighlight(false);
                channelNumberView.setHighlight(true);
            } else if ((state & 4) != 0) {
                highlightView.setHighlight(true);
                channelNumberView.setHighlight(false);
            }
        } else {
            // INVISIBLE keeps the container's space in the layout. The highlight flags are not
            // touched while it is hidden and keep their last values.
            container.setVisibility(View.INVISIBLE);
        }
    }

}
