/*
 * Builds the compact drum channel row. It inflates channel_compact_new into itself and binds the
 * title, diode, highlight and channel-number views into inherited fields. Clicks from the number
 * view, the highlight view and the row itself, and long presses on the row, go to this item's own
 * handlers. The state starts at 1, and redrawing goes to the inherited refreshHighlight without
 * checking any state bits.
 */
package com.sellavo.seqvence.editors.channels_drums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.AbstractChannelItem;

public class ChannelDrums extends AbstractChannelItem {
    public ChannelDrums(Context context) {
        super(context);
        initViews(context);
    }

    public ChannelDrums(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChannelDrums(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with this as root attaches the layout's views to the row, so the findViewById
        // calls below must come after it.
        inflater.inflate(R.layout.channel_compact_new, this);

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

        // Runs only after every view field is bound, so a redraw triggered by the state change
        // finds the fields set.
        setState(1);

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    protected void updateVisuals() {
       // Unlike the track row, no state bit is read here; every state change looks the same apart
       // from what refreshHighlight shows.
       refreshHighlight();
    }
}
