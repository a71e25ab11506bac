/*
 * Custom View that shows a sequencer grid: a GridBaseView painter draws it from a shared
 * SequencerState, and SequencerGeometry supplies scroll position and content size for Android's
 * scrollbars. Fling motion runs through an OverScroller polled in computeScroll. Each new position
 * goes to updateScrollPosition, which moves the geometry and publishes it to an IndexedState so
 * synced views can follow. onEvent applies positions arriving the other way. A geometry must be
 * set before any scroll query, fling or event.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.OverScroller;

import app.editor.controller.DragParams;
import app.editor.controller.DragState;
import app.sequencer.gesture.GestureState;
import app.pattern.grid.Grid;
import app.sequencer.ui.Shifter;
import app.base.Listener;
import app.base.Notifier;
import music.theory.IntPair;

import co.seqvence.seqvence2.free.R;

public class ViewSequencer extends View implements Listener {

    /**
     * Gets one call per animated scroll frame and a call whenever the scroller is found idle.
     */
    public interface ScrollListener {
        void onScrollStep();

        void onScrollEnd();
    }

    /**
     * Notified with the new width and height after each size change.
     */
    public interface SizeChangeListener {
        void onSizeChanged2(int w, int h);
    }

    private OverScroller scroller;
    private GridBaseView viewPainter;
    private SequencerState state = new SequencerState();
    private IndexedState viewSync;
    private ScrollListener scrollListener;
    private SizeChangeListener sizeListener;

    private long startTime;


    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return (int) state.geometry.getScrollX();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return state.geometry.getContentWidth();
    }

    @Override
    public void computeScroll() {
        // While the scroller is animating, this applies its position, reports a step and requests
        // another frame, which keeps the loop running. On any call after it has stopped,
        // onScrollEnd fires again.
        if (scroller.computeScrollOffset()) {
            updateScrollPosition(scroller.getCurrX(), scroller.getCurrY());
            scrollListener.onScrollStep();
            postInvalidateOnAnimation();
        } else {
            if (scrollListener != null) {
                scrollListener.onScrollEnd();
            }
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (int) state.geometry.getScrollY();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return state.geometry.getContentHeight();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return super.getContextMenuInfo();
    }

    @Override
    protected int getHorizontalScrollbarHeight() {
        return super.getHorizontalScrollbarHeight();

    }

    public OverScroller getScroller() {
        return scroller;
    }

    @Override
    public int getVerticalScrollbarWidth() {
        return super.getVerticalScrollbarWidth();
    }

    /**
     * Shared by all three constructors; the painter, geometry and data are set later through the
     * setters.
     */
    private void initView(Context context) {
        final Resources res = getResources();
        setBackgroundColor(res.getColor(R.color.colorPrimary3));
        scroller = new OverScroller(context);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the background is drawn until setViewPainter is called.
        if (viewPainter != null) {
            viewPainter.drawAll(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged2(w, h);
        }

    }


    @Override
    public void postInvalidateOnAnimation() {
        super.postInvalidateOnAnimation();
        if (viewSync != null) {
            viewSync.notifyListeners(2, null, this);
        }
    }


    public void setCellContainer(Grid viewData) {
        state.cellContainer = viewData;
    }

    public void setCursorVisible(boolean visible) {
        state.cursorVisible = visible;
    }

    public void setDragOffsetDisplayType(int val) {
        state.dragOffsetDisplayType = val;
    }

    public void setGeometryContext(SequencerGeometry context) {
        state.geometry = context;
    }

    /**
     * Unlike most setters here, this one requests a redraw.
     */
    public void setHighlightedRow(int row) {
        state.highlightedRow = row;
        postInvalidateOnAnimation();
    }

    public void setGestureState(GestureState gestureState) {
        state.gestureState = gestureState;
    }

    public void setDragState(DragState dragState) {
        state.dragState = dragState;
    }

    public void setDragParams(DragParams dragParams) {
        state.dragParams = dragParams;
    }

    public void setLoopToPoint(int point) {
        state.loopPoint = point;
    }

    public void setLoopVisible(boolean visible) {
        state.loopVisible = visible;
    }

    /**
     * Listeners on viewSync get event 1 first, then event 2 from the redraw request below.
     */
    public void setMarkedTimeUnit(int markedUnit) {
        state.markedTimeUnit = markedUnit;
        if (viewSync != null) {
            viewSync.notifyListeners(1, null, this);
        }
        postInvalidateOnAnimation();
    }

    public void setOnScrollAnimationListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnViewSizeChangeListener(SizeChangeListener l) {
        sizeListener = l;
    }

    public void setRowValueConverter(Shifter converter) {
        state.rowValueConverter = converter;
    }

    public void setScale(IntPair scale) {
        state.scale = scale;
    }

    public void setScaleVisibility(boolean visible) {
        state.scaleVisible = visible;
    }

    /**
     * The painter receives the state object itself, so later setter changes reach it without
     * another call.
     */
    public void setViewPainter(GridBaseView viewPainter) {
        this.viewPainter = viewPainter;
        this.viewPainter.setViewport(state);
    }

    public void setViewSync(IndexedState sync) {
        viewSync = sync;
    }

    public ViewSequencer(Context context) {
        super(context);
        initView(context);
    }

    public ViewSequencer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewSequencer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    public void onEvent(Notifier n, int e, Object m) {
        // event 0: the shared scroll position changed elsewhere
        if (n == viewSync && e == 0) {
            // Stopping the fling first keeps computeScroll from overwriting the incoming position
            // on the next frame.
            scroller.forceFinished(true);
            // The shared state's row index is used as the x scroll and its column index as the y
            // scroll.
            state.geometry.setScrollX(viewSync.getRowIndex());
            state.geometry.setScrollY(viewSync.getColIndex());
            awakenScrollBars();
            postInvalidateOnAnimation();
        }
    }

    public void updateScrollPosition(float x, float y)
    {
        // Values go into the geometry unclamped; the shared state receives them truncated to ints,
        // with this view as the source.
        state.geometry.setScrollX(x);
        state.geometry.setScrollY(y);
        awakenScrollBars();
        if (viewSync != null) {
            viewSync.setIndex((int) x, (int) y, this);
        }
    }

}
