/*
 * Shows its first child turned a quarter turn counterclockwise, so a horizontal widget such as a
 * seek bar stands upright. onMeasure measures the child with the width and height specs swapped
 * and takes the child's height as its own width. onLayout then places the child in that swapped
 * frame and rotates it about its top-left corner so it fills the parent.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SeekBarRotator extends ViewGroup {

    public SeekBarRotator(Context context) {
        super(context);
    }

    public SeekBarRotator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean p_Changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if(child.getVisibility() != GONE){

            child.setPivotX(0);
            child.setPivotY(0);
            child.setRotation(-90);

            // Example: with a parent 40 wide (r-l) and 200 tall (b-t), the child gets left 0, top
            // 200, right 200, bottom 240, which is 200 wide and 40 tall. The -90 rotation about
            // its top-left corner (0,200) maps it onto x 0..40, y 0..200.
            child.layout(0, b-t, b-t, r-l + b-t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        View child = getChildAt(0);
        if(child.getVisibility() != GONE){
            // The width spec is passed as the child's height limit and the height spec as its
            // width limit, matching the rotated frame.
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(
                    child.getMeasuredHeightAndState(),
                    child.getMeasuredWidthAndState()
            );
        }
        else {
            // With the child gone, the size is 0 resolved against each spec, so an EXACTLY spec
            // still gives its exact size.
            setMeasuredDimension(
                    resolveSizeAndState(0, widthMeasureSpec, 0),
                    resolveSizeAndState(0, heightMeasureSpec, 0)
            );
        }
    }
}
