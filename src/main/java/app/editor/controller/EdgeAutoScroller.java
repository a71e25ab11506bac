/*
 * Scrolls the editor automatically while a drag is held near the edges of the visible area. An
 * infinitely repeating ValueAnimator ticks as a frame clock from construction until release.
 * updateState switches between idle (0) and scrolling (1) based on the model's mode index and how
 * close the anchor is to an edge. On each frame while scrolling, the scroller measures how deep
 * the anchor sits inside each edge zone and scrolls toward that edge at a speed tier chosen from
 * that depth. Buffers are preallocated and reused every frame.
 */
package app.editor.controller;

import android.animation.ValueAnimator;
import android.graphics.RectF;

import app.sequencer.gesture.BaseGestureController;
import com.sellavo.seqvence.editors.view.SequencerGeometry;

public class EdgeAutoScroller implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Per-frame step tiers, scaled by density and frame time. computeSpeedIndex picks the tier,
     * and deeper into the zone means faster.
     */
    private final float[] verticalSteps = {4f, 7f, 9f};
    private final float[] horizontalSteps = {3f, 5f, 7f};

    // current state
    private int state = 0;

    private final BaseGestureController editorModel;
    private final SequencerGeometry viewport;
    private final float density;

    private ValueAnimator animator;

    private final RectF visibleRect = new RectF();
    /**
     * Depth into the left, top, right and bottom zones, written by computeEdgeFlags.
     */
    private final float[] overflowAmounts = new float[4];
    /**
     * Scroll x and y for the current frame.
     */
    private final float[] scrollDelta = new float[2];



    public EdgeAutoScroller(SequencerGeometry viewport,
                            BaseGestureController editorModel) {
        this.viewport = viewport;
        this.density = viewport.getUnitSize();

        this.editorModel = editorModel;


        // The animator runs until release and serves only as a frame clock. Scrolling happens only
        // in state 1.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this);
        animator.start();
    }

    /** Stops the frame clock once the editor's view is gone. */
    public void release() {
        animator.cancel();
    }

    /**
     * Idle switches to scrolling only when the mode index is 1 and the anchor lies in an edge
     * zone. Scrolling returns to idle once either condition stops holding.
     */
    public void updateState() {

        if (state == 0) {
            boolean dragging = editorModel.getState().getModeIndex() == 1;

            if (dragging) {
                int edgeFlags = computeEdgeFlags(overflowAmounts);
                if (edgeFlags != 0) {
                    state = 1;
                }
            }


        } else if (state == 1) {
            boolean dragging = editorModel.getState().getModeIndex() == 1;

            if (!dragging) {
                state = 0;
            } else {
                int edgeFlags = computeEdgeFlags(overflowAmounts);
                if (edgeFlags == 0) {
                    state = 0;
                }
            }
        }
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        // Both conditions are re-checked every frame, so a state left at 1 never scrolls once the
        // drag ends.
        if (state == 1) {
            boolean dragging = editorModel.getState().getModeIndex() == 1;
            if (dragging) {

                int edgeFlags = computeEdgeFlags(overflowAmounts);
                if (edgeFlags != 0) {
                    computeScrollDelta(edgeFlags, overflowAmounts, scrollDelta);

                    if (scrollDelta[0] != 0f || scrollDelta[1] != 0f) {
                        editorModel.scrollBy(scrollDelta[0], scrollDelta[1]);
                        editorModel.onGestureEnd();
                    }

                }
            }
        }

    }



    /**
     * The anchor is clamped into the visible rectangle, then its distance to each edge is compared
     * with a zone of 48 density units horizontally and 64 vertically. For example, with density 2
     * the horizontal zone is 96, so an anchor 30 from the left edge sets the left flag with an
     * overflow of 66.
     */
    private int computeEdgeFlags(float[] overflowOut) {
        viewport.copyBounds(visibleRect);

        float scale = density;
        float sensitivityX = 3f * 16f * scale;
        float sensitivityY = 4f * 16f * scale;

        float minX = editorModel.getState().getAnchorX();
        float minY = editorModel.getState().getAnchorY();

        float clampedLeft   = Math.max(visibleRect.left,   minX);
        float clampedRight  = Math.min(visibleRect.right,  clampedLeft);
        float clampedTop    = Math.max(visibleRect.top,    minY);
        float clampedBottom = Math.min(visibleRect.bottom, clampedTop);

        float distLeft   = clampedRight  - visibleRect.left;
        float distRight  = visibleRect.right  - clampedRight;

        float distTop    = clampedBottom - visibleRect.top;
        float distBottom = visibleRect.bottom - clampedBottom;

        // bit flags: 2 = left, 4 = top, 8 = right, 0x10 = bottom
        int edgeFlags = 0;

        if (distLeft < sensitivityX) {
            edgeFlags |= 2;
            overflowOut[0] = sensitivityX - distLeft;
        } else {
            overflowOut[0] = 0f;
        }

        if (distTop < sensitivityY) {
            edgeFlags |= 4;
            overflowOut[1] = sensitivityY - distTop;
        } else {
            overflowOut[1] = 0f;
        }

        if (distRight < sensitivityX) {
            edgeFlags |= 8;
            overflowOut[2] = sensitivityX - distRight;
        } else {
            overflowOut[2] = 0f;
        }

        if (distBottom < sensitivityY) {
            edgeFlags |= 0x10;
            overflowOut[3] = sensitivityY - distBottom;
        } else {
            overflowOut[3] = 0f;
        }

        return edgeFlags;
    }


    /**
     * ticks scales each step by the animator frame delay relative to a 17 ms frame. Left and top
     * deltas are negative. If opposite zones are both flagged, the right or bottom value, assigned
     * later, wins.
     */
    private void computeScrollDelta(int edgeFlags, float[] overflow, float[] outDelta) {

        float ticks = ((float) ValueAnimator.getFrameDelay()) / 17f;

        outDelta[0] = 0f;
        outDelta[1] = 0f;

        if ((edgeFlags & 2) != 0) {
            int speedIndex = computeSpeedIndex(overflow[0], 3f * 16f);
            outDelta[0] = -ticks * horizontalSteps[speedIndex] * density;
        }

        if ((edgeFlags & 4) != 0) {
            int speedIndex = computeSpeedIndex(overflow[1], 4f * 16f);
            outDelta[1] = -ticks * verticalSteps[speedIndex] * density;
        }

        if ((edgeFlags & 8) != 0) {
            int speedIndex = computeSpeedIndex(overflow[2], 3f * 16f);
            outDelta[0] = ticks * horizontalSteps[speedIndex] * density;
        }

        if ((edgeFlags & 0x10) != 0) {
            int speedIndex = computeSpeedIndex(overflow[3], 4f * 16f);
            outDelta[1] = ticks * verticalSteps[speedIndex] * density;
        }
    }


    /**
     * Overflow divided by the zone size lies in (0, 1]; multiplying by 2.9 and truncating gives
     * tier 0 to 2. In the 66-of-96 example, the value is 1.99, so tier 1 applies, and a 17 ms
     * frame scrolls 5 × 2 = 10 to the left.
     */
    private int computeSpeedIndex(float overflow, float baseDp) {
        float normalized = (overflow / (density * baseDp)) * 2.9f;
        return Math.min(Math.max(0, (int) normalized), 2);
    }

}
