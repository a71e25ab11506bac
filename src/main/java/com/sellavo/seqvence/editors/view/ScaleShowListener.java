/*
 * When a scale animation finishes, sets the animated view's scale to exactly one on both axes so
 * it ends at full size.
 */
package com.sellavo.seqvence.editors.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

class ScaleShowListener extends AnimatorListenerAdapter {
    final FloatingMenuManager menuManager;

    ScaleShowListener(FloatingMenuManager menuManager) {
        this.menuManager = menuManager;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The animator must be an ObjectAnimator whose target is a View, or these casts throw.
        ObjectAnimator anim = (ObjectAnimator) animation;
        View view = (View) anim.getTarget();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }
}
