/*
 * Draws the sequencer grid: the cell lines, each SeqItem as a block split into a header band and a
 * note area, the cell numbers, and a frame around the selected cell. All geometry comes from
 * computeCellRect, which divides the content area evenly by the grid's columns and rows. The
 * overlay view calls it too, so both views line up. Items are cut at row ends by
 * SeqGrid.collectRanges, and their note events are read from the Sequence model, so setDrawData
 * and setModel must be called before drawing.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.config.Sequence;
import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;

import app.config.AppConfig;

import com.sellavo.seqvence.editors.view.GeometryHelper;

import co.seqvence.seqvence2.free.R;

import java.util.List;

public class ViewSimpleSeq extends View
{
	private SeqGrid drawData;
	private Sequence model;

	// scales
	private float padding;

	// paint
	private Paint itemLabelPaint; // for item labels
	private Paint headerPaint;    // for cell numbers

	private Paint fillPaint;      // for filed area
	private Paint selectPaint;

	private Paint cellPaint;      // for model

	private Paint gridPaint;
	private int gridColor;
	private int whiteColor;
	private int darkColor;
	private int midColor;

	//
	private String[] rowLabels;

	private Rect textBounds = new Rect();
	private float[] cellRect = new float[4];

	private float[] itemRect = new float[4];
	private float[] noteRect = new float[4];
	/**
	 * Built once on the first draw from the view size at that time, then reused.
	 */
	private float[] lineVertices = null;

	private RangeList rangeBuffer = new RangeList();

    public ViewSimpleSeq(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public ViewSimpleSeq(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewSimpleSeq(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
		float textSize1 = context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
		float textSize2 = context.getResources().getDimensionPixelSize(R.dimen.text_size_12);
		context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
		gridColor = context.getResources().getColor(R.color.colorPrimary2);
		darkColor = context.getResources().getColor(R.color.color1_700);
		midColor = context.getResources().getColor(R.color.color1_500);
		whiteColor = context.getResources().getColor(R.color.colorWhite);

		padding = context.getResources().getDimensionPixelSize(R.dimen.onedp);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(midColor);

		selectPaint = new Paint(fillPaint);
		selectPaint.setColor(darkColor);

		cellPaint = new Paint(selectPaint);
		// Translucent fill for the note markers inside items.
		cellPaint.setColor(0x60000000);


		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);

		headerPaint = new Paint();
		headerPaint.setAntiAlias(true);
		headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		headerPaint.setTextAlign(Paint.Align.LEFT);
		headerPaint.setTextSize(textSize2);
		headerPaint.setColor(0x60000000);

		itemLabelPaint = new Paint(headerPaint);
		itemLabelPaint.setAntiAlias(true);
		itemLabelPaint.setTextAlign(Paint.Align.LEFT);
		itemLabelPaint.setTextSize(textSize1);
		itemLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// for in Editor for debug
		if (isInEditMode())
		{
			populateSample(drawData);
		}
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Items cover the grid, then the numbers and the free-cell selection frame are drawn on
		// top of them.
		drawGrid(canvas);
		//
		// draw items
		for (int i = 0; i < drawData.items.size(); i++)
		{
			drawItem(canvas, drawData.items.get(i));
		}

		drawRowLabels(canvas);

		drawSelection(canvas);
	}

	private void drawSelection(Canvas canvas)
	{
		// a selected item start is framed by drawItem
		boolean found = false;
		for (int i = 0; i < drawData.items.size(); i++)
		{
			if (drawData.items.get(i).start == drawData.selected)
			{
				found = true;
				break;
			}
		}
		// The condition parses as (!found && selected >= 0) ? selected < cellCount : false. A
		// selection of -1, or one outside the grid, therefore draws nothing.
		if (!found && 0 <= drawData.selected ? drawData.selected < drawData.cellCount() : false)
		{
			computeCellRect(drawData.selected, 1, cellRect);
			GeometryHelper.inflateRect(getCellPadding(), cellRect);
			gridPaint.setColor(whiteColor);
			gridPaint.setStrokeWidth(2 * padding);
			canvas.drawRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], gridPaint);
		}
	}

	private void drawGrid(Canvas canvas)
	{
		gridPaint.setColor(gridColor);
		gridPaint.setStrokeWidth(padding * 1);
		canvas.drawLines(getLineVertices(), gridPaint);
	}

	private float[] getLineVertices()
	{
		if (lineVertices == null)
		{
			// Each line takes four floats, for rows + 1 horizontal and columns + 1 vertical lines.
			// A 2 by 4 grid needs 8 lines, which is 32 floats.
			lineVertices = new float[4 * (drawData.columns + 1 +
											drawData.rows + 1)];
			getContentRect(textBounds);
			final int w = textBounds.right - textBounds.left;
			final int h = textBounds.bottom - textBounds.top;

			// Integer division rounds the cell size down before it becomes a float, so a 1001
			// pixel width over 4 columns gives 250.
			final float cw = w / drawData.columns;
			final float ch = h / drawData.rows;

			int index = 0;
			for (int i = 0; i <= drawData.rows; i++)
			{
				lineVertices[index++] = textBounds.left;
				lineVertices[index++] = textBounds.top + i * ch;
				lineVertices[index++] = textBounds.right;
				lineVertices[index++] = textBounds.top + i * ch;
			}
			for (int i = 0; i <= drawData.columns; i++)
			{
				lineVertices[index++] = textBounds.left + i * cw;
				lineVertices[index++] = textBounds.top;
				lineVertices[index++] = textBounds.left + i * cw;
				lineVertices[index++] = textBounds.bottom;
			}
		}
		return lineVertices;
	}

	public float getCellPadding()
	{
		return padding * 0.5f;
	}

	public void setDrawData(SeqGrid data)
	{
		this.drawData = data;
	}

	public void setModel(Sequence model)
	{
		this.model = model;
	}

	private void drawRowLabels(Canvas canvas)
	{
		if (rowLabels == null)
		{
			buildRowLabels();
		}
		for (int i = 0; i < drawData.cellCount(); i++)
		{
			computeCellRect(i, 1, cellRect);
			// Numbers sit 6 dp in from the cell's bottom-left corner.
			float x1 = cellRect[0] + padding * 6;
			float y1 = cellRect[3] - padding * 6;
			canvas.drawText(rowLabels[i], x1, y1, headerPaint);
		}
	}

	private void buildRowLabels()
	{
		rowLabels = new String[drawData.cellCount()];
		for (int r = 0; r < drawData.rows; r++)
		{
			for (int c = 0; c < drawData.columns; c++)
			{
				final int cellIndex = drawData.indexOf(r, c);
				// Labels are one-based: with 4 columns, row 1 column 2 is index 6 and shows 7.
				rowLabels[cellIndex] = String.valueOf(cellIndex + 1);
			}

		}
	}

	private void drawItem(Canvas canvas, SeqItem item)
	{
		// Each pair is one segment that stays within a row and is drawn as its own block. The
		// label goes only on the first segment.
		drawData.collectRanges(item.start, item.length, rangeBuffer);
		for (int i = 0; i < rangeBuffer.count; i++)
		{
			final int start = rangeBuffer.ranges[i * 2];
			final int length = rangeBuffer.ranges[i * 2 + 1] - start;
			//
			computeCellRect(start, length, cellRect);
			GeometryHelper.inflateRect(padding, cellRect);
			// compute split point
			float f = cellRect[3] - cellRect[1];
			float s = 0.33f;
			itemRect[0] = cellRect[0];
			itemRect[1] = cellRect[1];
			itemRect[2] = cellRect[2];
			// The top third of the block is the header band and the rest is the note area.
			itemRect[3] = cellRect[1] + f * s;
			//
			noteRect[0] = cellRect[0];
			noteRect[1] = cellRect[1] + f * s;
			noteRect[2] = cellRect[2];
			noteRect[3] = cellRect[3];

			// items outside the selected range get other colors
			int fillColor = midColor;
			int selectColor = darkColor;

			// With range selection on, an item starting after rangeEnd, or whose start plus its
			// length is at or before rangeStart, is tinted.
			if (drawData.enabled && (item.start >= drawData.rangeEnd + 1 || item.start + item.length <= drawData.rangeStart))
			{
				// With rangeStart 2 and rangeEnd 5, an item starting at 6 is tinted, and so is one
				// at 0 with length 2. One at 1 with length 2 keeps the normal colors.
				fillColor = 0xffffb3a3;
				selectColor = 0xffff8b7f;
			}

			fillPaint.setColor(fillColor);
			selectPaint.setColor(selectColor);

			canvas.drawRect(itemRect[0], itemRect[1], itemRect[2], itemRect[3], fillPaint);
			canvas.drawRect(noteRect[0], noteRect[1], noteRect[2], noteRect[3], selectPaint);

			GeometryHelper.inflateRect(padding * 0.5f, cellRect);


			gridPaint.setColor(0x60000000);
			gridPaint.setStrokeWidth(padding);
			canvas.drawRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], gridPaint);


			// itemRect is reused as the note drawing area for drawNoteMarkers. It lies below the
			// header band, inset by one padding unit at the top and bottom.
			itemRect[0] = cellRect[0];
			itemRect[1] = cellRect[1] + f * s + padding * 1;
			itemRect[2] = cellRect[2];
			itemRect[3] = cellRect[3] - padding * 1;

			// draw selected frame
			if (item.start == drawData.selected)
			{
				GeometryHelper.inflateRect(- padding * 1.5f, cellRect);
				gridPaint.setColor(whiteColor);
				gridPaint.setStrokeWidth(2f * padding);
				canvas.drawRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], gridPaint);
			}

			if (i == 0)
			{
				// Recomputes a one-cell rect at the segment start to place the label near the
				// top-left of the item's first cell.
				computeCellRect(start, 1, cellRect);
				float x1 = cellRect[0] + padding * 6;
				float y1 = cellRect[1] + padding * 14;
				canvas.drawText(item.label, x1, y1, itemLabelPaint);
			}
			// start - item.start is the segment's cell offset within the item, which picks the
			// slice of the track's events to show.
			drawNoteMarkers(canvas, item, start - item.start, length, itemRect);
		}
	}

	private void drawNoteMarkers(Canvas canvas, SeqItem item, int index, int length, float[] outRect)
	{
		// Requires setModel to have been called. A missing track slot leaves the area empty.
		final AppConfig conf = model.getGrid();
		Track track = model.getChannel(201).getSlot(item.track);

		final float u = conf.numerator;
		final float bl = u * conf.subdivision;

		// Each marker is one step wide: a cell's width divided by numerator × subdivision, which
		// gives 16 steps per cell for 4 and 4.
		float markXpps = (outRect[2] - outRect[0]) / length / bl; // marker width
		// The area has twelve marker rows. The y formula puts a note track value of 36 in the top
		// row and 47 in the bottom row.
		float markYpps = (outRect[3] - outRect[1]) / 12.0f;
		float margin = padding / 2;


		if (track != null)
		{
			List<EventBase> list = track.events.getEvents();
			for (int i = 0; i < list.size(); i++)
			{
				EventBase e = list.get(i);
				if (e.eventType == 1)
				{
					NoteEvent me = (NoteEvent) e;
					//
					int minPpq = index * conf.ticksPerBar; // region min PPQ
					int maxPpq; // region max PPQ
					// maxPpq is assigned only when the lower bound holds, which is the only path
					// that reads it.
					if (minPpq <= me.ppq && me.ppq < (maxPpq = (index + length) * conf.ticksPerBar))
					{
						float y = outRect[1] + (outRect[3] - outRect[1]) * (me.track - 36) / 12.0f;
						float x = outRect[0] + (outRect[2] - outRect[0]) * (me.ppq - minPpq) / (maxPpq - minPpq);
						//
						// draw event in a rectangle marker
						canvas.drawRect(
								x + margin,
								y + margin,
								x + markXpps - margin,
								y + markYpps - margin, cellPaint);
					}
				}
			}
		}
	}

	public void computeCellRect(int start, int length, float[] outRect)
	{
		// Only the start cell's row and column are used, and length extends the rect to the right.
		// Callers therefore keep the span inside one row, as collectRanges does.
		int r = drawData.rowOf(start);
		int c = drawData.columnOf(start);
		getContentRect(textBounds);
		final int w = textBounds.right - textBounds.left;
		final int h = textBounds.bottom - textBounds.top;

		final float cw = w / drawData.columns;
		final float ch = h / drawData.rows;

		outRect[0] = textBounds.left + c * cw;
		outRect[1] = textBounds.top + r * ch;
		outRect[2] = outRect[0] + length * cw;
		outRect[3] = outRect[1] + ch;
	}

	public void getContentRect(Rect outRect)
	{
		// The content area is the view size minus its padding, in pixels.
		outRect.left = getPaddingLeft();
		outRect.top = getPaddingTop();
		outRect.right = getWidth() - getPaddingRight();
		outRect.bottom = getHeight() - getPaddingBottom();
	}


	public static void populateSample(SeqGrid data)
	{
		// Fills the grid with four demo items. The ends array is passed as each item's length, so
		// the items cover cells 0, 1, 2 to 3 and 4 to 7, and cell 7 is selected.
		data.selected = 7;
		String[] labels = {"D1", "D1", "D3", "D2"};
		int[] begins = {0, 1, 2, 4};
		int[] ends = {1, 1, 2, 4};

		for (int i = 0; i < labels.length; i++)
		{
			SeqItem item = new SeqItem(begins[i], ends[i], 0, labels[i]);
			data.items.add(item);
		}

	}
}
