/*
 * Turns touches on a grid view into tap positions measured in cells. onTouch feeds every event to
 * a GestureDetector that calls back into this object. Only a single tap-up is acted on:
 * toGridCoords converts it and hands it to the CellTapListener. setView and setGridMetrics have to
 * be called before the first tap, because the conversion reads the view's content rectangle and
 * the grid's column and row counts.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GridTouchHandler implements View.OnTouchListener, GestureDetector.OnGestureListener {

    public interface CellTapListener {
        void onCellTap(float px, float py);
    }

    private GestureDetector gestureDetector;
    private CellTapListener cellTapListener;
    private SeqGrid grid;
    private ViewSimpleSeq view;
    private Rect tapRect = new Rect();

    public GridTouchHandler(Context context) {
        gestureDetector = new GestureDetector(context, this);
    }

    public void setView(ViewSimpleSeq view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        PointF coords = toGridCoords (event.getX(), event.getY());
        if (cellTapListener != null) {
            cellTapListener.onCellTap(coords.x, coords.y);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX , float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setCellTapListener(CellTapListener listener) {
        this.cellTapListener = listener;
    }

    public void setGridMetrics (SeqGrid clips) {
        this.grid = clips;
    }

    /**
     * Results are fractional. With a content rect starting at x 10, 400 px wide, with 8 columns,
     * each cell is 50 px, so x 135 gives 2.5, the middle of the third column. tapRect is reused on
     * each tap.
     */
    private PointF toGridCoords(float x, float y) {
        view.getContentRect(tapRect);
        int right = tapRect.right;
        int left = tapRect.left;
        int bottom = tapRect.bottom;
        int top = tapRect.top;

        float width = (float) (right - left);
        float height = (float) (bottom - top);
        float cellWidth = width / (float) grid.columns;
        float cellHeight = height / (float) grid.rows;
        float px = (x - left) / cellWidth;
        float py = (y - top) / cellHeight;
        return new PointF(px, py);
    }
}
