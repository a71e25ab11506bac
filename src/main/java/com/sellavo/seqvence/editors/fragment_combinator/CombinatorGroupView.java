package com.sellavo.seqvence.editors.fragment_combinator;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppConfig;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.KnobView;

/**
 * One track row of the scene grid: a title, a volume knob, the clip cells and the overlay drawn
 * over them. Every report carries the group index given at construction; cell reports also carry
 * the touch point in cell units, as CombCellGrid.hitTestCell takes it.
 */
public class CombinatorGroupView extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, KnobView.KnobListener {

    public interface GroupListener {
        void onGroupClick(int trackIndex);
        void onGroupLongClick(int trackIndex);
        void onGroupCellTap(int trackIndex, float x, float y);
        void onGroupCellDoubleTap(int trackIndex, float x, float y);
        void onGroupCellLongPress(int trackIndex, float x, float y);
        void onGroupVolumeChanged(int trackIndex, float vol);
        void onSelectionDismissed();
    }

    public CombCellGrid drawData;
    public ViewCombCells cells;
    public ViewCombOverlay overlay;

    private final int trackIndex;
    private TextView title;
    private KnobView volumeKnob;
    private GroupListener listener;
    private GestureDetector cellGestures;
    private Rect contentRect = new Rect();
    private float[] cellRect = new float[4];

    public CombinatorGroupView(Context context, int trackIndex) {
        super(context);
        this.trackIndex = trackIndex;
    }

    /**
     * Inflates layoutId into this frame; the layout must provide textTitle, knobVolume,
     * viewCombCells and viewCombOverlay. The cells are laid out as rows x columns.
     */
    public void initLayout(Context context, int layoutId, int rows, int columns) {
        LayoutInflater.from(context).inflate(layoutId, this);
        drawData = new CombCellGrid(rows, columns);

        title = (TextView) findViewById(R.id.textTitle);
        title.setOnClickListener(this);
        title.setOnLongClickListener(this);

        volumeKnob = (KnobView) findViewById(R.id.knobVolume);
        volumeKnob.setKnobListener(this);

        cells = (ViewCombCells) findViewById(R.id.viewCombCells);
        cells.setDrawData(drawData);
        cells.setOnTouchListener(this);
        cellGestures = new GestureDetector(context, new CellGestureListener());

        overlay = (ViewCombOverlay) findViewById(R.id.viewCombOverlay);
        overlay.setDrawData(drawData);
        overlay.setViewCells(cells);

        // A tap on the frame outside the title, knob and cells.
        setOnClickListener(this);
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setHighlightColor(int color) {
        cells.setColorHighlight(color);
    }

    public void setVolumeKnobValue(float value) {
        volumeKnob.setValue(value);
    }

    public void setVolumeMode(boolean volumeMode) {
        volumeKnob.setVisibility(volumeMode ? View.VISIBLE : View.GONE);
    }

    /**
     * index 1 means the scenes panel is shown, and the cells keep its width free on the right.
     */
    public void setCellsPaddingRight(int index) {
        int right = index == 1 ? getResources().getDimensionPixelSize(R.dimen.scenes_panel_width) : 0;
        cells.setPadding(cells.getPaddingLeft(), cells.getPaddingTop(), right, cells.getPaddingBottom());
    }

    /**
     * ppq is the position within the clip loop; the overlay gets the bar and the fraction of it.
     */
    public void setCurrPpq(int ppq) {
        AppConfig grid = drawData.pattern.getEngine().getGrid();
        overlay.setMeasureCount(ppq / grid.ticksPerBar);
        overlay.setElapsedRelative((double) (ppq % grid.ticksPerBar) / grid.ticksPerBar);
    }

    /**
     * Both views show the cell the pattern plays now; the overlay is redrawn only when redraw is
     * set.
     */
    public void updatePlayhead(boolean redraw) {
        int playing = drawData.pattern.getValue();
        cells.setDisplayHighlighedIndex(playing);
        overlay.setDisplayHighlighedIndex(playing);
        if (redraw) {
            overlay.postInvalidateOnAnimation();
        }
    }

    void scrollToCell(int index) {
        cells.computeCellBounds(index, cellRect);
        cells.requestRectangleOnScreen(new Rect((int) cellRect[0], (int) cellRect[1],
                (int) cellRect[2], (int) cellRect[3]));
    }

    @Override
    public void onClick(View view) {
        if (view == title) {
            listener.onGroupClick(trackIndex);
        } else {
            listener.onSelectionDismissed();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        listener.onGroupLongClick(trackIndex);
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return cellGestures.onTouchEvent(event);
    }

    @Override
    public boolean onValueChanged(KnobView knobView, double value) {
        listener.onGroupVolumeChanged(trackIndex, (float) value);
        return true;
    }

    @Override
    public void onPressed(KnobView knobView) {
    }

    @Override
    public void onReleased(KnobView knobView) {
    }

    private float toCellX(float x) {
        cells.fillContentRect(contentRect);
        return (x - contentRect.left) * drawData.columns / contentRect.width();
    }

    private float toCellY(float y) {
        cells.fillContentRect(contentRect);
        return (y - contentRect.top) * drawData.rows / contentRect.height();
    }

    /**
     * A single tap is reported only once it cannot become a double tap.
     */
    private class CellGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            listener.onGroupCellTap(trackIndex, toCellX(e.getX()), toCellY(e.getY()));
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            listener.onGroupCellDoubleTap(trackIndex, toCellX(e.getX()), toCellY(e.getY()));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            listener.onGroupCellLongPress(trackIndex, toCellX(e.getX()), toCellY(e.getY()));
        }
    }
}
