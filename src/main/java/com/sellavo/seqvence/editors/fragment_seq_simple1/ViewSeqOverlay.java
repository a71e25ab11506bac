/*
 * Draws range markers and a moving playhead on top of a ViewSimpleSeq. It takes cell geometry from
 * that view and range state from the shared SeqGrid, so setViewSequencer and setDrawData must both
 * be called before the first draw. A repeating ValueAnimator acts as a frame clock: each tick
 * turns the latest play position into a measure-start time and a progress fraction, then requests
 * a redraw. setCurrPpq only records the position, and the next tick applies it.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sellavo.seqvence.editors.view.GeometryHelper;

import co.seqvence.seqvence2.free.R;

public class ViewSeqOverlay extends View implements ValueAnimator.AnimatorUpdateListener
{
	private boolean active;
	private SeqGrid drawData;
	private ViewSimpleSeq viewSequencer;
	private int primaryColor;
	private float density;
	private float headSize;

	Paint fillPaint;  // for selection area
	Paint markerPaint;  // for range markers
	Paint playheadPaint;  // for play head
	Paint headPaint;  // for marker heads


	Path leftHeadPath;
	Path leftTrianglePath;
	Path rightHeadPath;
	Path rightTrianglePath;

	private int currPpq;
	private int playPpq = -1;
	private int measurePpqLen; // PPQ count of one measure
	/**
	 * Measure length in milliseconds. Progress divides elapsed time by it, so a value of zero or
	 * less keeps the playhead hidden.
	 */
	private double measurePeriodMilsec = 100; // real time period of one measure
	private long measureStartTime = -1;
	private boolean dirty = false;
	private double progress = -1;
	private long startTime;

	private ValueAnimator animator;

	private RectF bounds = new RectF();

	RangeList rangeBuffer = new RangeList();
	private float[] pointBuffer = new float[4];

	public ViewSeqOverlay(Context context)
	{
		super(context);
		initPaints(context);
	}

	public ViewSeqOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints(context);
	}

	public ViewSeqOverlay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints(context);
	}

	private void initPaints(Context context)
	{
		// init scales
        density = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        // density is the pixel size of one dp, so the marker head is 15 dp tall.
        headSize = 15 * density;
        primaryColor = context.getResources().getColor(R.color.colorPrimary1);

		animator = ValueAnimator.ofFloat(0f,1f);
		animator.setDuration(1000);
		// A repeat count of -1 repeats without end. The animated value is never read; only the
		// tick timing is used.
		animator.setRepeatCount(-1);
		animator.start();
		animator.addUpdateListener(this);

		// init paint
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0x30ffffff);

		playheadPaint = new Paint();
		playheadPaint.setAntiAlias(true);
		playheadPaint.setStyle(Paint.Style.STROKE);
		playheadPaint.setStrokeWidth(density * 2);
		playheadPaint.setColor(0xffffffff);

		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(density * 2);
		markerPaint.setColor(0xffffffff);

		headPaint = new Paint(markerPaint);
		headPaint.setStyle(Paint.Style.FILL);

		startTime = System.currentTimeMillis();
		setTag("Abc" + (startTime % 100));
	}

	private void buildHeads()
	{
		// Each triangle is headSize tall and half of it wide, with its base on the marker line at
		// x 0. The left one points right into the range and the right one points left.
		final float around =  headSize * 0.5f;

		bounds = new RectF(- headSize * 0.5f, 0, headSize * 0.5f, headSize);

		leftHeadPath = new Path();
		leftHeadPath.arcTo(bounds, 270, 180, true);
		leftHeadPath.close();

		rightHeadPath = new Path();
		rightHeadPath.arcTo(bounds, 90, 180, true);
		rightHeadPath.close();

		leftTrianglePath = new Path();
		leftTrianglePath.moveTo(0, 0);
		leftTrianglePath.lineTo(around, headSize * 0.5f);
		leftTrianglePath.lineTo(0, headSize);
		leftTrianglePath.lineTo(0, 0);
		leftTrianglePath.close();


		rightTrianglePath = new Path();
		rightTrianglePath.moveTo(0, 0);
		rightTrianglePath.lineTo(0, headSize);
		rightTrianglePath.lineTo(-around, headSize * 0.5f);
		rightTrianglePath.lineTo(0, 0);
		rightTrianglePath.close();

	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		if (dirty)
		{
			// A new measure starts only when the position lands exactly on a multiple of
			// measurePpqLen, which must be non-zero by then. With 96 and a position of 192,
			// playPpq becomes cell 2.
			if ((currPpq % measurePpqLen) == 0)
			{
				measureStartTime = System.currentTimeMillis();
				playPpq = currPpq / measurePpqLen;
			}
			dirty = false;
		}

		if (measureStartTime > 0 && measurePeriodMilsec > 0)
		{
			// With a 2000 ms measure and 500 ms elapsed, progress is 0.25. The cap at 1 holds the
			// playhead at the cell's right edge if the next measure start comes late.
			progress = (System.currentTimeMillis() - measureStartTime) / measurePeriodMilsec;
			progress = Math.min(progress, 1);
		}
		else
		{
			progress = -1;
		}
		postInvalidateOnAnimation();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Detaching cancels the animator, so reattaching has to start it again.
		if (!animator.isStarted())
		{
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawMarkers(canvas);
		drawPlayhead(canvas);
	}

	private void drawPlayhead(Canvas canvas)
	{
		if (active)
		{
			// playPpq is -1 until a measure start is seen, and it must name an existing cell.
			if (0 <= playPpq ? playPpq < drawData.cellCount() : false)
			{
				if (measureStartTime > 0 && progress >= 0)
				{
					viewSequencer.computeCellRect(playPpq, 1, pointBuffer);
					// The line moves across the cell in proportion to progress, from the left edge
					// at 0 to the right edge at 1.
					float x = pointBuffer[0] + (pointBuffer[2] - pointBuffer[0]) * (float) progress;

					canvas.drawLine(x, pointBuffer[1], x, pointBuffer[3], playheadPaint);
				}
			}
		}
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	private void drawMarkers(Canvas canvas)
	{
		if (!drawData.enabled)
		{
			return;
		}

		if (leftTrianglePath == null)
		{
			buildHeads();
		}

		// The start marker sits on the left edge of the rangeStart cell and the end marker on the
		// right edge of the rangeEnd cell, so both end cells lie inside the marked range.
		if (0 <= drawData.rangeStart ? drawData.rangeStart < drawData.cellCount() : false)
		{
			viewSequencer.computeCellRect(drawData.rangeStart, 1, pointBuffer);
			GeometryHelper.inflateRect(0.5f * density, pointBuffer);
			// draw left line
			float h = pointBuffer[3] - pointBuffer[1];
			canvas.drawLine(pointBuffer[0], pointBuffer[1], pointBuffer[0], pointBuffer[3],
					markerPaint);
			canvas.save();
			// Moves the origin onto the marker line, centred vertically on the cell, so the head
			// path built around the origin lands in the middle of the line.
			canvas.translate(pointBuffer[0], pointBuffer[1] + h / 2 - headSize / 2);
			canvas.drawPath(leftTrianglePath, headPaint);
			canvas.restore();
		}
		if (0 <= drawData.rangeEnd ? drawData.rangeEnd < drawData.cellCount() : false)
		{
			viewSequencer.computeCellRect(drawData.rangeEnd, 1, pointBuffer);
			GeometryHelper.inflateRect(0.5f * density, pointBuffer);
			// draw right line
			float h = pointBuffer[3] - pointBuffer[1];
			canvas.drawLine(pointBuffer[2], pointBuffer[1], pointBuffer[2], pointBuffer[3],
					markerPaint);
			canvas.save();
			canvas.translate(pointBuffer[2], pointBuffer[1] + h / 2 - headSize / 2);
			canvas.drawPath(rightTrianglePath, headPaint);
			canvas.restore();
		}
	}

	public void setViewSequencer(ViewSimpleSeq view)
	{
		this.viewSequencer = view;
	}

	public void setDrawData(SeqGrid data)
	{
		this.drawData = data;
	}

	public void setMeasurePpqLen(int measurePpqLen)
	{
		this.measurePpqLen = measurePpqLen;
	}

	public void setCurrPpq(int ppq)
	{
		this.currPpq = ppq;
		dirty = true;
	}

	public void setMeasurePeriodMilsec(double measurePeriodMilsec)
	{
		this.measurePeriodMilsec = measurePeriodMilsec;
	}

	public void playOnce()
	{
		// Swaps the endless repeat for a single one, so the ticks and the redraws they post stop
		// after it.
		animator.setRepeatCount(1);
	}
}
