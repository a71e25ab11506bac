/*
 * Draws a horizontal meter inside the view's padding. A filled bar runs from the left padding edge
 * in proportion to value, then a border is stroked around the whole padded rectangle. setValue
 * stores the value and requests a redraw. The colours and the stroke width come from resources
 * when the view is built.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class ViewFloatingBar extends View {

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint valuePaint;

    private int fillColor;
    private int strokeColor;
    private int valueColor;

    private float strokeWidth;

    private float value = 0;

    public ViewFloatingBar(Context context) {
        super(context);
        initPaints(context);
    }

    public ViewFloatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ViewFloatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(@NonNull Context context) {
        valueColor = context.getResources().getColor(R.color.color1_500);
        strokeColor = context.getResources().getColor(R.color.color1_500);
        fillColor = context.getResources().getColor(R.color.colorPrimary2);

        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.onedp);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        // The stroke is twice the onedp dimension and straddles the rectangle edges, so half of it
        // falls outside the padded area.
        strokePaint.setStrokeWidth(strokeWidth * 2);

        // Copies fillPaint's anti-aliasing and FILL style, then takes the value colour.
        valuePaint = new Paint(fillPaint);
        valuePaint.setColor(valueColor);
    }

    private Rect bounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {

        bounds.left = getPaddingLeft();
        bounds.top = getPaddingTop();
        bounds.right = getWidth() - getPaddingRight();
        bounds.bottom = getHeight() - getPaddingBottom();

        // Example: left 10, padded width 200, value 0.25 gives newRight 60. The stored value is
        // used as given, and setValue does not limit what it stores.
        float newRight = value * (bounds.right - bounds.left) + bounds.left;
        canvas.drawRect(bounds.left, bounds.top, newRight, bounds.bottom, valuePaint);

        // The border is drawn after the bar so it stays on top of the fill edge.
        canvas.drawRect(bounds, strokePaint);
    }

    public void setValue(float newValue) {
        // The raw value is stored and returned by getValue.
        value = newValue;

        float clampedValue = newValue > 1 ? 1 : newValue;
        int sign = clampedValue < 0 ? -1 : clampedValue == 0 ? 0 : 1;

        this.invalidate();
    }

    public float getValue() {
        return this.value;
    }
}
