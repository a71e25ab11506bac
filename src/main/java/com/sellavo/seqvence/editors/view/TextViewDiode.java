/*
 * Makes a text view's background flash fully opaque and then fade to invisible over 500 ms each
 * time startFade runs. The background is hidden when the view is built. Each animator frame turns
 * the elapsed fraction into an inverse alpha.
 */
package com.sellavo.seqvence.editors.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewDiode extends AppCompatTextView implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator fadeAnimator;

    public TextViewDiode(Context context) {
        super(context);
        initAnimator(context);
    }

    public TextViewDiode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator(context);
    }

    public TextViewDiode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator(context);
    }

    private void initAnimator(Context context) {

        fadeAnimator = ValueAnimator.ofFloat(0, 1.f);
        fadeAnimator.setDuration(500);
        fadeAnimator.addUpdateListener(this);

        Drawable backgr = this.getBackground();
        // Only the background present at construction, such as one set from XML, starts hidden. A
        // background set later stays visible until the first fade.
        if (backgr != null)
            backgr.setAlpha(0);
    }

    public void startFade() {
        this.fadeAnimator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (fadeAnimator.isRunning()) {
            // Fraction 0 gives alpha 255, 0.5 gives 127 (127.5 truncated), and 1 gives 0.
            int alpha = (int) (((1.f - fadeAnimator.getAnimatedFraction()) * 255));
            Drawable backgr = getBackground();
            if (backgr != null)
                backgr.setAlpha(alpha);
        }
    }
}
