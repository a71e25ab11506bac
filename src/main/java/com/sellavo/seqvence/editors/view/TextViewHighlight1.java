/*
 * Switches a text view between two background resources and two text colours. Index 0 holds the
 * normal style and index 1 the highlighted one. Both setters should be called before setHighlight,
 * since otherwise the slots still hold 0.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewHighlight1 extends AppCompatTextView{

    private int[] backgroundResIds = new int[2];
    /**
     * Despite the name, these are colour values passed directly to setTextColor, not resource ids.
     */
    private int[] textColorIds = new int[2];

    public TextViewHighlight1(Context context) {
        super(context);
    }

    public TextViewHighlight1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewHighlight1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStateBackgrounds(int normalResId, int highlightedResId){
        backgroundResIds[0] = normalResId;
        backgroundResIds[1] = highlightedResId;
    }

    public void setStateTextColors(int normalColor, int highlightedColor){
        textColorIds[0] = normalColor;
        textColorIds[1] = highlightedColor;
    }

    public void setHighlight(boolean highlighted){

        if (highlighted){
            // A stored resource id of 0 removes the background, and a colour of 0 makes the text
            // fully transparent.
            setBackgroundResource(backgroundResIds[1]);
            setTextColor(textColorIds[1]);
        }
        else{
            setBackgroundResource(backgroundResIds[0]);
            setTextColor(textColorIds[0]);
        }
    }
}
