/*
 * Shows clip progress as a white bar 1dp wide along the left edge. In state 3 the bar grows
 * downward with the animator's fraction, in state 2 it spans the full height, and in states 1 and
 * 4 nothing is drawn. setPhase moves between states and restarts the animator, reset and showFull
 * set a state directly, and every animator update requests a redraw.
 */
package com.sellavo.seqvence.editors.view_scenes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class ViewItemProgress extends View implements ValueAnimator.AnimatorUpdateListener {
    private Paint fillPaint;
    private ValueAnimator progressAnimator;
    // 1: idle, 2: full bar, 3: growing bar, 4: hidden
    private int state = 1;
    private float oneDp;
    private int sceneId = -1;
    private int pendingState = 0;

    public ViewItemProgress(Context context) {
        super(context);
        init(context);
    }

    public ViewItemProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewItemProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        oneDp = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        int color = context.getResources().getColor(R.color.colorWhite);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);

        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.addUpdateListener(this);
    }

    public void reset() {
        state = 1;
        progressAnimator.cancel();
        postInvalidateOnAnimation();
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        postInvalidateOnAnimation();
    }

    /**
     * Runs the 0-to-1 animator over halfLoop ms. When currentTime is not zero, it jumps ahead by
     * the share of the clip already played: currentTime 500, clipTime 2000 and halfLoop 1000 seek
     * to 250 ms, so the bar starts at a quarter of the height.
     */
    private void startAnimation(int currentTime, int clipTime, int halfLoop) {
        if (currentTime == 0) {
            progressAnimator.setDuration(halfLoop);
            progressAnimator.start();
        } else {
            progressAnimator.setDuration(halfLoop);
            progressAnimator.start();
            float fraction = (float) currentTime / (float) clipTime;
            progressAnimator.setCurrentPlayTime((long) ((float) halfLoop * fraction));
        }
    }

    private void drawProgress(Canvas canvas) {
        switch (state) {
            case 3:
                float len = getHeight();
                float progress = progressAnimator.getAnimatedFraction();
                canvas.drawRect(0, 0, oneDp * 1f, progress * len, fillPaint);
                break;
            // Every state except 3 cancels a still-running animator when drawn, so its updates
            // stop requesting redraws.
            case 2:
                if (progressAnimator.isRunning()) {
                    progressAnimator.cancel();
                }
                len = getHeight();
                canvas.drawRect(0, 0, oneDp * 1f, len, fillPaint);
                break;
            case 4:
                if (progressAnimator.isRunning()) {
                    progressAnimator.cancel();
                }
                break;
            case 1:
                if (progressAnimator.isRunning()) {
                    progressAnimator.cancel();
                }
                break;
        }
    }

    /**
     * From idle or full, any phase starts the animator: phase 2 leads to hidden and every other
     * phase to growing. From growing, only phase 2 restarts into hidden, and from hidden only
     * phase 1 restarts into growing, so repeating the current phase leaves the animation running.
     */
    public void setPhase(int targetPhase, int currentTime, int clipTime, int halfLoop) {
        switch (state) {
            case 1:
            case 2:
                if (targetPhase == 2) {
                    state = 4;
                } else {
                    state = 3;
                }
                startAnimation(currentTime, clipTime, halfLoop);
                break;
            case 3:
                if (targetPhase == 2) {
                    startAnimation(currentTime, clipTime, halfLoop);
                    state = 4;
                }
                break;
            case 4:
                if (targetPhase == 1) {
                    startAnimation(currentTime, clipTime, halfLoop);
                    state = 3;
                }
                break;
        }
    }

    /**
     * Cancels first so no further updates arrive, and the full bar is drawn on the next frame.
     */
    public void showFull() {
        state = 2;
        progressAnimator.cancel();
        postInvalidateOnAnimation();
    }
}
