/*
 * Hosts a popup group of cut, copy and paste buttons and a floating value bar over an editing
 * area. Both are inflated from one layout and stay invisible until a caller asks to show one above
 * a selection. showMenu and showFloatingBar take a selection rectangle in the anchor view's
 * coordinates and convert it to this container's coordinates. They then place the chosen view
 * centred above the selection, inside a margin. Button clicks are forwarded by id to the
 * registered MenuActionListener, a touch-down on this container hides the button group, and a
 * layout transition scales views as they appear and disappear.
 */
package com.sellavo.seqvence.editors.view;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import co.seqvence.seqvence2.free.R;

import java.util.List;

public class FloatingMenuManager extends FrameLayout implements View.OnClickListener {

    LinearLayout buttonGroup;
    ViewFloatingBar floatingBar;
    MenuActionListener listener;

    /**
     * Ids of the buttons that showMenu toggles and that report clicks; any id not found in the
     * inflated layout is skipped.
     */
    private final int[] actionButtonIds = new int[]{
            R.id.action_cut,
            R.id.action_copy,
            R.id.action_paste
    };
    Animator showAnimator;
    Animator hideAnimator;
    LayoutTransition layoutTransition;

    public FloatingMenuManager(Context context) {
        super(context);
        initViews(context);
    }

    public FloatingMenuManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FloatingMenuManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating into this container must come first, because every findViewById lookup below
        // depends on it.
        LayoutInflater.from(context).inflate(R.layout.view_floating_menu, this);

        setupAnimations();

        buttonGroup = (LinearLayout) findViewById(R.id.groupButtons);
        // INVISIBLE rather than GONE keeps both views laid out, so positionView can read their
        // width and height the first time it centres them.
        buttonGroup.setVisibility(INVISIBLE);

        floatingBar = (ViewFloatingBar) findViewById(R.id.viewFloatingBar);
        floatingBar.setVisibility(INVISIBLE);

        for (int i = 0; i < actionButtonIds.length; i++) {
            View button = buttonGroup.findViewById(actionButtonIds[i]);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * Set appropriate animations to layout changes animations.
     */
    private void setupAnimations() {
        layoutTransition = new LayoutTransition();

        // Appearing views scale from 0 to 1 over 100 ms; the hide animator below scales from 1 to
        // 0 over the transition's own default disappearing duration.
        showAnimator = ObjectAnimator.ofPropertyValuesHolder(FloatingMenuManager.this,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f))
                .setDuration(100);
        showAnimator.addListener(new ScaleShowListener(this));
        layoutTransition.setAnimator(LayoutTransition.APPEARING, showAnimator);

        hideAnimator = ObjectAnimator.ofPropertyValuesHolder(FloatingMenuManager.this,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f))
                .setDuration(layoutTransition.getDuration(LayoutTransition.DISAPPEARING));
        hideAnimator.addListener(new ScaleHideListener(this));
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, hideAnimator);

        setLayoutTransition(layoutTransition);
    }

    public void hideFloatingBar() {
        floatingBar.setVisibility(INVISIBLE);
    }

    public void hideButtonGroup() {
        buttonGroup.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onActionClicked(v.getId());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN dismisses the buttons. Returning false leaves the touch unconsumed, so
        // this view gets no further events from that gesture.
        if (buttonGroup.getVisibility() == VISIBLE && event.getAction() == MotionEvent.ACTION_DOWN) {
            buttonGroup.setVisibility(INVISIBLE);
        }
        return false;
    }

    public void setFloatingBarValue(float y) {
        floatingBar.setValue(y);
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public void showMenu(List<Integer> actions, float[] selectedRect, View anchor, SequencerGeometry geom) {
        // An empty action list hides the group instead of positioning it. Otherwise each known
        // button is shown only when its id is in actions, and positionView makes the group itself
        // visible.
        if (actions.size() > 0) {
            for (int i = 0; i < actionButtonIds.length; i++) {
                View button = buttonGroup.findViewById(actionButtonIds[i]);
                if (button != null) {
                    if (actions.contains(actionButtonIds[i])) {
                        button.setVisibility(VISIBLE);
                    } else {
                        // INVISIBLE keeps a hidden button's slot in the LinearLayout, so the group
                        // keeps the same width whichever actions are offered.
                        button.setVisibility(INVISIBLE);
                    }
                }
            }
            positionView(buttonGroup, selectedRect, anchor);
        } else {
            buttonGroup.setVisibility(INVISIBLE);
        }
    }

    public void showFloatingBar(float[] selectedRect, View anchor, float value) {
        positionView(floatingBar, selectedRect, anchor);
        floatingBar.setValue(value);
    }

    /**
     * Places view centred horizontally above selectedRect, 6 dp clear of it, clamped to stay 6 dp
     * inside this container, and makes it visible. selectedRect holds left, top, right and bottom
     * relative to anchor. It is shifted in place into this container's coordinates, so the
     * caller's array is changed.
     */
    private void positionView(View view, float[] selectedRect, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorX = location[0];
        int anchorY = location[1];

        getLocationOnScreen(location);
        int parentX = location[0];
        int parentY = location[1];

        // get offset relative to parent
        float offsetX = anchorX - parentX;
        float offsetY = anchorY - parentY;

        // update selected rect with offset
        selectedRect[0] = selectedRect[0] + offsetX;//left
        selectedRect[1] = selectedRect[1] + offsetY;//top
        selectedRect[2] = selectedRect[2] + offsetX;//right
        selectedRect[3] = selectedRect[3] + offsetY;//bottom

        int margin = getResources().getDimensionPixelSize(R.dimen.onedp) * 6;
        // Example: anchor at screen y 200 and this container at y 100 give offsetY 100. A
        // selection from 100 to 300 wide with top 50 becomes top 150 with centerX 200. With an 18
        // px margin, a 120 by 40 view gets left 140 and top 150 - 18 - 40 = 92 before clamping.
        int selectedCenterX = (int) ((selectedRect[0] + selectedRect[2]) / 2.0f);
        int left = selectedCenterX - view.getWidth() / 2;
        int top = (int) selectedRect[1] - margin - view.getHeight();
        int viewLeft = Math.max(margin, left);
        // The right-edge limit is applied after the left one, so a view wider than the container
        // minus two margins is pinned to the right limit. In the line below, the bottom limit
        // likewise wins over the top.
        viewLeft = Math.min(FloatingMenuManager.this.getWidth() - margin - view.getWidth(), viewLeft);
        int viewTop = Math.min(FloatingMenuManager.this.getHeight() - margin - view.getHeight(), Math.max(margin, top));

        // The cast needs the view's layout params to be FrameLayout.LayoutParams; the position is
        // then stored as its left and top margins.
        FrameLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.leftMargin = viewLeft;
        params.topMargin = viewTop;
        view.setLayoutParams(params);
        view.setVisibility(VISIBLE);
    }

    public interface MenuActionListener {
        void onActionClicked(int buttonId);
    }
}
