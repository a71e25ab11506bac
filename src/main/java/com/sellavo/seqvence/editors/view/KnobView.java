/*
 * Draws a rotary knob as a partial ring whose coloured arc shows a value, with optional label and
 * value text, and lets the user change the value by dragging diagonally. The value is held in
 * normalized as a fraction from 0 to 1, and getValue maps it onto the min to max range on each
 * read. Attributes read once in the constructor fix the ring style, label layout, colours, format
 * and drag sensitivity, while onDraw derives all geometry from the current size and padding on
 * each draw. Touches update normalized and report press and each move to one KnobListener and
 * release to a second one. A long press detected by a GestureDetector calls the first listener's
 * onReleased.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;


import co.seqvence.seqvence2.free.R;

import java.util.Locale;

/**
 * Rotary knob view drawn as an arc.
 * The value is kept normalized to the interval 0-1.0 between min and max.
 */

@SuppressWarnings({"unused"})
public class KnobView extends View implements GestureDetector.OnGestureListener {

    private final float minTouchSize = 36.0f;

    //config attributes
    private boolean showLabel;
    // Style 0 draws the arc with a value tick and a thin inner circle. Style 1 adds a full-length
    // track behind the arc. Style 2 adds the track, a thinner arc and, when icon is set, the icon
    // with a pointer line.
    private int ringStyle;
    // Position 0 puts the label under the arc and position 2 puts "label: value" there. Position 1
    // shows the value above and the label below, in a view forced square.
    private int labelPosition;
    private int activeColor;
    private int indicatorColor;
    private int trackColor;
    private String label = "labelg";
    private String valueFormat;
    private Drawable icon = null;
    // When 1, the arc runs outward from the middle of the range toward the value, instead of from
    // the minimum.
    private int bipolar;
    private double min;
    private double max;

    private float dpUnit;
    private final float strokeWidth;

    //internal state
    private GestureDetector gestureDetector;
    private Paint paint;
    private RectF ringBounds;
    private RectF arcBounds;
    private Rect drawRect;
    // Position within min to max, held between 0 and 1 by setValue and by the clamp in
    // onTouchEvent.
    private double normalized;
    // Snapshot taken at touch-down of x - y and of normalized; each move adds to pressValue the
    // change in x - y since then.
    private float pressOffset;
    private double pressValue;
    private float dragScale; //normalized units per pixel
    private boolean automated = false;

    private final float textPaddingDp = 4.0f;
    private final float labelTextSize;

    // Computed on each read, so setMin or setMax move the reported value without touching
    // normalized. At 0.5 with range 0 to 1 it reads 0.5, and after setMax(2) it reads 1.0.
    public double getValue() {
        return min + normalized * (max - min);
    }

    private KnobListener listener;

    private KnobListener upListener;
    private ValueFormatter valueFormatter;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(drawRect);
        ringBounds.set(drawRect);

        ringBounds.left += getPaddingLeft();
        ringBounds.right -= getPaddingRight();
        ringBounds.top += getPaddingTop();
        ringBounds.bottom -= getPaddingBottom();

        // Shrinks ringBounds to a centred square whose side is the smaller of the padded width and
        // height, so the arc stays circular.
        if (ringBounds.height() > ringBounds.width()) {
            float centerY = ringBounds.centerY();
            ringBounds.top = centerY - ringBounds.width() / 2.0f;
            ringBounds.bottom = centerY + ringBounds.width() / 2.0f;
        } else {
            float centerX = ringBounds.centerX();
            ringBounds.left = centerX - ringBounds.height() / 2.0f;
            ringBounds.right = centerX + ringBounds.height() / 2.0f;
        }

        // Arc thickness scales with the knob: a 200 px square gives a 24 px band, or 18 px in ring
        // style 2.
        float strokeWidthCoeff = ringStyle == 2 ? 0.09f : 0.12f;

        float coloredArcStroke = strokeWidthCoeff * ringBounds.width();

        float margin = 8.0f * dpUnit;

        if (showLabel && (labelPosition == 2 || labelPosition == 0)) {
            // Label under the arc: b reserves the text height plus a margin at the bottom, and a
            // trims each side by half of b plus margin, which keeps the arc box square. With 32 px
            // text and a 16 px margin in a 200 px square, b is 48, a is 32 and the box is 136 by
            // 136.
            float b = labelTextSize + margin;
            float a = (b + margin) / 2.0f;
            arcBounds.left = ringBounds.left + a;
            arcBounds.top = ringBounds.top + margin;
            arcBounds.right = ringBounds.right - a;
            arcBounds.bottom = ringBounds.bottom - b;

        } else if (showLabel && labelPosition == 1) {
            // For the value-above, label-below layout, the arc is inset by the margin plus one
            // text height on every side.
            arcBounds.set(ringBounds);
            margin = margin + labelTextSize;
            arcBounds.inset(margin, margin);
        } else {
            arcBounds.set(ringBounds);
            arcBounds.inset(margin, margin);
        }


        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(coloredArcStroke);

        // Angles follow Canvas.drawArc, in degrees clockwise from the positive x axis. The range
        // therefore runs from 126 through the top at 270 to 126 + 284 = 410.
        float bipolarStart = 126;
        float arcStart = 126;
        float arcSweep = 0;

        if (ringStyle == 1 || ringStyle == 2) {
            //paint track
            paint.setColor(trackColor);
            // The track sweeps 286 degrees, two more than the 284 degree value range, matching the
            // +2 added to each active arc below.
            canvas.drawArc(arcBounds, 126, 286, false, paint);
        }

        if (bipolar == 1) { //draw arc from center to value
            double value = normalized - 0.5f;
            // Below the middle, the arc runs from the value up to 270: at normalized 0.25,
            // arcStart is 126 + 71 = 197 and the sweep is 73 degrees.
            if (value < 0) { //value is less 0
                arcStart = (float) (arcStart + normalized * 284.0f);
                arcSweep = 270 - arcStart;
                //draw active arc
                paint.setColor(activeColor);
                canvas.drawArc(arcBounds, arcStart, arcSweep + 2, false, paint);

                if (ringStyle == 0) {
                    //draw tick
                    paint.setColor(indicatorColor);
                    canvas.drawArc(arcBounds, arcStart, 4, false, paint);
                }

            } else {    //value is more 0
                // Above the middle, the arc starts at 270: at normalized 0.75 the value sits at
                // 126 + 213 = 339, so the sweep is 69. arcStart is then set to 270, so arcStart +
                // arcSweep marks 339 for the pointer below.
                arcSweep = (float) (arcStart + normalized * 284.0f) - 270.0f;
                //draw active arc
                paint.setColor(activeColor);
                canvas.drawArc(arcBounds, bipolarStart = 270, arcSweep + 2, false, paint);

                if (ringStyle == 0) {
                    //draw tick
                    paint.setColor(indicatorColor);
                    canvas.drawArc(arcBounds, bipolarStart + arcSweep, 4, false, paint);
                }
                arcStart = bipolarStart;
            }
        } else {
            arcSweep = (float) normalized * 284.0f;
            // The active arc is skipped until it spans more than one degree, so a knob at its
            // minimum shows no coloured stub; the 4 degree tick is still drawn.
            if (arcSweep > 1) {
                //draw active arc
                paint.setColor(activeColor);
                canvas.drawArc(arcBounds, arcStart, arcSweep + 2, false, paint);
            }

            if (ringStyle == 0) {
                //draw tick
                paint.setColor(indicatorColor);
                canvas.drawArc(arcBounds, arcStart + arcSweep, 4, false, paint);
            }
        }


        //draw background
        if (ringStyle == 0) {
            paint.setColor(indicatorColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // Radius of the arc's inner edge, so the 2 dp circle sits just inside the coloured
            // band.
            float radius = arcBounds.width() / 2.0f - coloredArcStroke / 2.0f;
            canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), radius, paint);
        } else if (ringStyle == 2 && icon != null) {
            float dm = coloredArcStroke / 2.0f;
            // The icon fills the area inside the arc's inner edge.
            icon.setBounds((int) (arcBounds.left + dm), (int) (arcBounds.top + dm), (int) (arcBounds.right - dm), (int) (arcBounds.bottom - dm));
            icon.draw(canvas);

            // The angle is negated into radians and y is subtracted below; the two cancel, so the
            // line turns clockwise just as drawArc does. The line runs from 0.8 of the inner
            // radius in to 0.7 of that, which is 0.56.
            double angle = -(arcStart + arcSweep) * (double) (float) Math.PI / 180;
            double centerX = arcBounds.centerX();
            double centerY = arcBounds.centerY();

            double gr = (arcBounds.width() / 2.0f - coloredArcStroke / 2.0f) * 0.8;
            double r = gr * 0.7;
            double xg = centerX + Math.cos(angle) * gr;
            double xd = centerX + Math.cos(angle) * r;
            double yg = centerY - gr * Math.sin(angle);
            double yd = centerY - r * Math.sin(angle);
            paint.setColor(activeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawLine((float) xg, (float) yg, (float) xd, (float) yd, paint);
        }


        //draw bottom label
        if (showLabel && labelPosition == 2) {
            String label = this.label != null ? this.label : "";

            // The value comes from valueFormatter when one is set; otherwise valueFormat is
            // applied to getValue().
            String value;
            if (valueFormatter != null) {
                value = valueFormatter.formatValue(this, getValue());
            } else {
                value = String.format(Locale.getDefault(), valueFormat, getValue());
            }

            label = String.format(Locale.getDefault(), "%s: %s", label, value);

            float textX = ringBounds.centerX();
            // The baseline sits a fifth of the text size above the ring's bottom edge, which
            // leaves room for descenders.
            float textY = ringBounds.bottom - labelTextSize * 0.2f;
            Typeface tf = Typeface.DEFAULT;

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(indicatorColor);
            paint.setTypeface(tf);
            paint.setSubpixelText(true);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawText(label, textX, textY, paint);
        } else if (showLabel && labelPosition == 0) {
            String label = this.label != null ? this.label : "";

            float textX = ringBounds.centerX();
            float textY = ringBounds.bottom - labelTextSize * 0.2f;
            Typeface tf = Typeface.DEFAULT;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(indicatorColor);
            paint.setTypeface(tf);
            paint.setSubpixelText(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(label, textX, textY, paint);
        } else if (showLabel && labelPosition == 1) {
            Typeface tf;
            //draw value text

            String value;
            if (valueFormatter != null) {
                value = valueFormatter.formatValue(this,getValue());
            } else {
                value = String.format(Locale.getDefault(), valueFormat, getValue());
            }

            tf = Typeface.DEFAULT_BOLD;
            paint.setColor(indicatorColor);
            paint.setTypeface(tf);

            paint.setTextAlign(Paint.Align.CENTER);

            float labelX = ringBounds.centerX();
            // The value baseline sits 0.9 text heights below the ring top, inside the band
            // reserved above the arc.
            float labelY = ringBounds.top + labelTextSize * 0.9f;
            paint.setSubpixelText(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(value, labelX, labelY, paint);

            //draw label text
            if (this.label != null) {

                tf = Typeface.DEFAULT;
                // The label centres on the whole drawing rect, while the value above centres on
                // the squared ring.
                float textX = drawRect.centerX();
                float textY = ringBounds.bottom - labelTextSize * 0.2f;
                paint.setTypeface(tf);
                canvas.drawText(this.label, textX, textY, paint);
            }
        }

        if (isSelected()) {
            // ringBounds is reused here and left as the full rect inset by 1 dp. The "A" mark
            // below therefore takes its top from this rect when the knob is selected, and from the
            // square ring otherwise.
            getDrawingRect(drawRect);
            ringBounds.set(drawRect);
            ringBounds.inset(dpUnit, dpUnit);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpUnit);
            paint.setColor(activeColor);
            canvas.drawRect(ringBounds, paint);
        }

        if (automated) {
            Typeface tf = Typeface.DEFAULT;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(activeColor);
            paint.setTypeface(tf);
            paint.setSubpixelText(true);
            paint.setStyle(Paint.Style.FILL);

            getDrawingRect(drawRect);

            // The "A" marks an automated knob and sits 12 dp in from the left edge.
            float labelX = drawRect.left + dpUnit * 12f;
            float labelY = ringBounds.top + labelTextSize * 0.9f;
            canvas.drawText("A", labelX, labelY, paint);
        }
    }

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.KnobView);

        // Indices are positions in the R.styleable.KnobView array, so reordering that array
        // changes which attribute each read gets. The initial normalized value defaults to 0.5
        // regardless of min and max.
        normalized = attributes.getFloat(13, 0.5f);
        min = attributes.getFloat(10, 0.0f);
        max = attributes.getFloat(9, 1.0f);

        float dragSense = attributes.getFloat(12, 0.01f);
        label = attributes.getString(8);
        String vf = attributes.getString(11);
        valueFormat = vf != null ? vf : "%.2f"; //if valueFormat null set default format
        // Colours default to red for the active arc, white for the tick and text, and black for
        // the track.
        activeColor = attributes.getColor(4, Color.RED);
        indicatorColor = attributes.getColor(5, Color.WHITE);
        trackColor = attributes.getColor(1, Color.BLACK);
        bipolar = attributes.getInteger(2, 0);
        showLabel = attributes.getBoolean(0, false);
        ringStyle = attributes.getInteger(6, 0);
        labelPosition = attributes.getInteger(7, 0);

        if (attributes.hasValue(3)) {
            icon = attributes.getDrawable(3);
        }

        attributes.recycle();

        // dpUnit is the pixel size of the onedp dimension and scales the margins, the selection
        // outline and the "A" offset.
        dpUnit = context.getResources().getDimensionPixelSize(R.dimen.onedp);

        //paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        float scale = getResources().getDisplayMetrics().density;
        float dragSenseCoeff = dragSense;
        // dragSense is in normalized units per dp, and dividing by density makes it per pixel. The
        // default 0.01 at density 2 gives 0.005, so 100 dp of drag sweeps the whole range.
        dragScale = dragSenseCoeff / scale;

        // A 2 dp line width for the inner circle and the pointer line.
        strokeWidth = 2.0f * scale;

        drawRect = new Rect();
        ringBounds = new RectF();
        arcBounds = new RectF();

        // A 16 dp text size, set once on the shared paint; it also sizes the label bands in
        // onDraw.
        labelTextSize = 16.0f * scale;
        paint.setTextSize(labelTextSize);

        //setup
        listener = null;

        // The detector calls back into this view; of its callbacks, only onLongPress has an
        // effect.
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The long press is reported through onReleased of the main listener. GestureDetector
        // fires it only while the finger stays within touch slop, so a drag normally cancels it.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        if (listener != null) {
            listener.onReleased(this);
        }
        Log.d("KnobView", "onLongPress: ");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Label position 1 needs a square view, so both sides take the smaller measured size.
        if (labelPosition == 1) {
            w = Math.min(w, h);
            h = w;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents such as scroll views from taking over the gesture once the drag
                // begins.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Storing x - y makes rightward and upward motion raise the value, and leftward
                // and downward motion lower it.
                pressOffset = event.getX() - event.getY();
                pressValue = normalized;
                getDrawingRect(drawRect);
                if (listener != null) {
                    listener.onPressed(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                float sense = event.getX() - event.getY() - pressOffset;
                // Example: with dragScale 0.005 and pressValue 0.4, a move 40 px right and 20 px
                // up gives sense 60, so normalized becomes 0.7 before the clamp to 0..1.
                normalized = pressValue + dragScale * sense;
                normalized = Math.min(normalized, 1.0f);
                normalized = Math.max(normalized, 0.0f);

                if (listener != null) {
                    listener.onValueChanged(this, getValue());
                }
                invalidate();
                // Move events reach the detector here and return early, so they are not passed a
                // second time by the call at the end.
                gestureDetector.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel report the final value only to the separate up listener.
                if (upListener != null) {
                    upListener.onValueChanged(this, getValue());
                }
                break;
        }

        // Down, up and cancel events reach the detector here. Returning true keeps this view
        // receiving the later events of the gesture.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void setAutomated(boolean automated) {
        // The "A" mark follows this flag at the next redraw.
        this.automated = automated;
    }


    public interface KnobListener {

        boolean onValueChanged(KnobView knobView, double value);

        void onPressed(KnobView knobView);

        void onReleased(KnobView knobView);

    }
    
    public interface ValueFormatter {
        String formatValue(KnobView knobView, double value);
    }

    public void setKnobListener(KnobListener lis) {
        listener = lis;
    }

    public void setKnobListenerUp(KnobListener lis) {
        upListener = lis;
    }

    public void setMax(double max) {
        // setMax and setMin leave normalized as it is, so the arc stays put while getValue
        // changes.
        this.max = max;
        invalidate();
    }

    public void setMin(double min) {
        this.min = min;
        invalidate();
    }

    public void setValue(double value) {
        // Values outside the range clamp to the ends. Inside it, normalized is the fraction of the
        // range: 5 in 0 to 20 gives 0.25.
        if (value < min) {
            normalized = 0;
        } else if (value > max) {
            normalized = 1;
        } else {
            normalized = (value - min) / (max - min);
        }

        invalidate();
    }
    
    public void setValueFormater(ValueFormatter valueFormater) {
        // When set, this replaces valueFormat for the value text in label positions 1 and 2.
        this.valueFormatter = valueFormater;
    }
}
