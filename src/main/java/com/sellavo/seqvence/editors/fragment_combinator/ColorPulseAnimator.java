package com.sellavo.seqvence.editors.fragment_combinator;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;

/**
 * Fades between two colors and back, once per second, while started. Views read the current
 * color when they draw; nothing is redrawn from here.
 */
public class ColorPulseAnimator {
    private final ValueAnimator animator;

    public ColorPulseAnimator(int fromArgb, int toArgb) {
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromArgb, toArgb);
        animator.setDuration(500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void startPulse() {
        animator.start();
    }

    public void stopPulse() {
        animator.cancel();
    }

    public int getCurrentColor() {
        return (Integer) animator.getAnimatedValue();
    }
}
