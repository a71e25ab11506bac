/*
 * Models a grid of cells numbered row by row, so index = row * columns + column, and holds the
 * items, selected cell and range-selection state that the sequencer and overlay views both read.
 * collectRanges cuts a span of cells into pieces that each stay within one row, and covers runs it
 * into the shared range field to test one cell.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import java.util.ArrayList;
import java.util.List;

public class SeqGrid
{
	private int[] scratch = new int[16]; // range boundaries
	RangeList range = new RangeList();

	public SeqGrid(int rows, int columns)
	{
		this.rows = rows;
		this.columns = columns;
	}

	public int indexOf(int row, int column)
	{
		return row * columns + column;
	}

	public int rowOf(int index)
	{
		return index / columns;
	}

	public int columnOf(int index)
	{
		return index % columns;
	}

	public int cellCount()
	{
		return rows * columns;
	}

	public final int rows;
	public final int columns;

	public int selected = -1;
	public List<SeqItem> items = new ArrayList<>();

	// Range selection
	public int rangeStart = 0;
	public int rangeEnd = 0;
	public boolean enabled = false;

	// splits a span of cells into ranges that do not cross a row end
	public void collectRanges(int start, int length, RangeList outRanges)
	{
		// Boundaries are the start, every multiple of columns passed, and the end. With 4 columns,
		// start 2 and length 4 give 2, 4, 6, so the pairs are (2,4) and (4,6). A length of 0
		// yields no pairs.
		int count = 0;
		scratch[count++] = start;

		for (int i = start + 1; i <= start + length; i++)
		{
			if (i % columns == 0)
			{
				scratch[count++] = i;
			}
			else
			{
				if (i == start + length)
				{
					scratch[count++] = i;
				}
			}
		}
		//
		// scan scratch
		outRanges.count = 0;
		for (int i = 0; i < count - 1; i++)
		{
			outRanges.ranges[2 * i] = scratch[i];
			outRanges.ranges[2 * i + 1] = scratch[i + 1];
			outRanges.count++;
		}
	}

	public boolean covers(SeqItem item, int cellIndex)
	{
		this.collectRanges(item.start, item.length, range);
		for (int i = 0; i < range.count; i++)
		{
			int start = range.ranges[2 * i];
			int stop = range.ranges[2 * i + 1];
			if (start <= cellIndex && cellIndex < stop)
			{
				return true;
			}
		}
		return false;
	}

}
