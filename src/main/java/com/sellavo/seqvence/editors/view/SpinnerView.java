/*
 * Draws a pie-style progress circle. While active, a primary-color slice sweeps clockwise from
 * twelve o'clock by the animator's fraction, and the rest of the circle is drawn in the idle
 * color. When not active, the whole circle uses the primary color. startAnimation runs the
 * animator, and each update stores the fraction and requests a redraw.
 */
package com.sellavo.seqvence.editors.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class SpinnerView extends View implements ValueAnimator.AnimatorUpdateListener {
    private RectF arcBounds;
    private Paint activePaint, idlePaint;
    private ValueAnimator spinAnimator;
    private boolean active;
    private float fraction = 1f;

    public SpinnerView(Context context) {
        super(context);
        arcBounds = new RectF();
        initPaints(context);
    }

    private void initPaints(Context context) {
        spinAnimator = ValueAnimator.ofFloat(0f, 1f);
        spinAnimator.setDuration(1000);
        spinAnimator.addUpdateListener(this);

        idlePaint = new Paint();
        idlePaint.setAntiAlias(true);
        idlePaint.setStyle(Paint.Style.FILL);
        idlePaint.setColor(getResources().getColor(R.color.color1_500));

        activePaint = new Paint(idlePaint);
        activePaint.setColor(getResources().getColor(R.color.colorPrimary3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        canvas.save();
        // Rotating by -90 degrees about the center moves drawArc's zero angle from three o'clock
        // to twelve o'clock, and restore undoes the rotation. With fraction 0.25, the active arc
        // covers 90 degrees and the idle arc 270.
        canvas.rotate(-90, w / 2, h / 2);

        float sweep2;
        float sweep1 = active ? 360 * fraction : 360;
        sweep2 = 360 - sweep1;
        arcBounds.set(0, 0, w, h);
        canvas.drawArc(arcBounds, 0, sweep1, true, activePaint);
        canvas.drawArc(arcBounds, sweep1, sweep2, true, idlePaint);

        canvas.restore();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        fraction = animation.getAnimatedFraction();
        postInvalidateOnAnimation();
    }

    /**
     * Requests no redraw, so the change shows on the next invalidation, such as an animation
     * update.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The given duration replaces the 1000 ms set in initPaints.
     */
    public void startAnimation(int currentPlayTime, int duration) {
        spinAnimator.setDuration(duration);
        spinAnimator.setCurrentPlayTime(currentPlayTime);
        spinAnimator.start();
    }

    public boolean isAnimating() {
        return spinAnimator.isRunning();
    }
}
