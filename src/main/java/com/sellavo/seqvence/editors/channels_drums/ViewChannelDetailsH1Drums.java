/*
 * Builds the detailed drum channel panel from channel_details_3horiz. It binds the highlight and
 * channel-number views, the controls container and, when it is a SeekBar, the volume slider.
 * Clicks from the number, highlight, settings and replace views go to this panel's onClick.
 * updateVisuals turns the low bits of state into highlight flags on the two circle views, so the
 * state value decides which of them is lit.
 */
package com.sellavo.seqvence.editors.channels_drums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.SliderChannelItem;

// Channel view with a volume slider
public class ViewChannelDetailsH1Drums extends SliderChannelItem {

    public ViewChannelDetailsH1Drums(Context context) {
        super(context);
        initViews(context);
    }

    public ViewChannelDetailsH1Drums(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewChannelDetailsH1Drums(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.channel_details_3horiz, this);

        highlightView = findViewById(R.id.textSolo);
        channelNumberView = findViewById(R.id.textChanNum);
        container = findViewById(R.id.groupControls);
        // Looked up as a plain View. The slider is taken, and given this panel as its seek
        // listener, only when the view is a SeekBar; otherwise volumeSlider is not assigned here.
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
        // The settings button is used without a null check, so the layout must contain
        // imgBtnSettings; the replace button below is optional.
        optionButtonView.setOnClickListener(this);

        View replaceButtonView = findViewById(R.id.imgBtnReplaceSound);
        if (replaceButtonView != null) {
            replaceButtonView.setOnClickListener(this);
        }

        setState(1);
    }

    @Override
    protected void updateVisuals() {
        // Bits are tested in the order 1, 2, 4 and the first match wins: state 1 or 3 lights only
        // the number, 2 or 6 lights neither, 4 lights both. A state with none of these bits, such
        // as 0 or 8, leaves both views as they were.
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
}
