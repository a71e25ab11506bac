/*
 * Linear layout that logs, at debug level, the width and height measure specs it receives on each
 * measure pass, then measures exactly as LinearLayout does.
 */
package com.sellavo.seqvence.editors.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class LinearLayoutChannels extends LinearLayout {


    public LinearLayoutChannels(Context context) {
        super(context);
    }

    public LinearLayoutChannels(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutChannels(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.toString renders both mode and size, which shows how the parent constrains
        // this layout.
        Log.d("LinearLayoutChannels", MeasureSpec.toString(widthMeasureSpec));
        Log.d("LinearLayoutChannels", MeasureSpec.toString(heightMeasureSpec));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
