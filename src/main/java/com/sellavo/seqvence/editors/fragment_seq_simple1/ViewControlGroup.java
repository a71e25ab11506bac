/*
 * Builds one sequencer group view: it inflates its layout, creates a SeqGrid sized for the screen
 * orientation and hands that same grid to the sequencer view and its overlay. Touches on the
 * sequencer view go through a GridTouchHandler. Its cell taps come back here and are passed to the
 * listener with this group's index. The header button reports clicks to the listener the same way.
 * The listener and index are supplied after construction through setListener and setGroupIndex.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.seqvence.seqvence2.free.R;

public class ViewControlGroup extends FrameLayout implements GridTouchHandler.CellTapListener, View.OnClickListener
{
	public interface OnGroupListener
	{
		void onGroupDrag(int groupIndex, float xc, float yr);
		void onHeaderClick();
	}

	public ViewSimpleSeq seqView;
	public ViewSeqOverlay overlayView;
	public SeqGrid grid;

	private OnGroupListener listener = null;
	private int groupIndex = -1;


	private GridTouchHandler touchHandler;


    public ViewControlGroup(Context context)
    {
		super(context);
        init(context, null, 0);
    }

    public ViewControlGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewControlGroup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// initialize

		final boolean portrait = context.getResources().getConfiguration().orientation ==
					    Configuration.ORIENTATION_PORTRAIT;

		// Portrait gives 2 rows of 4 and landscape 1 row of 8, so both hold eight cells.
		final int rows = portrait ? 2 : 1;
		final int columns = portrait ? 4 : 8;

		// inflate controls
		LayoutInflater.from(context).inflate(R.layout.view_control_group, this);

		seqView = (ViewSimpleSeq) findViewById(R.id.viewSimpleSeq);
		overlayView = (ViewSeqOverlay) findViewById(R.id.viewAnimOverlay);

		grid = new SeqGrid(rows, columns);
		seqView.setDrawData(grid);
		overlayView.setViewSequencer(seqView);
		overlayView.setDrawData(grid);

		touchHandler = new GridTouchHandler(context);
		touchHandler.setView(seqView);
		touchHandler.setGridMetrics(grid);
		touchHandler.setCellTapListener(this);
		seqView.setOnTouchListener(touchHandler);

		Button button = (Button)findViewById(R.id.btnHeader);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnHeader:
				// There is no null check here, so a listener must be set before the header button
				// can be clicked.
				listener.onHeaderClick();
				break;
		}
	}

	@Override
	public void onCellTap(float xc, float yr)
	{
		if (listener != null)
		{
			// groupIndex stays -1 until setGroupIndex is called.
			listener.onGroupDrag(groupIndex, xc, yr);
		}
	}

	public void setGroupIndex(int index)
	{
		this.groupIndex = index;
	}

	public void setListener(OnGroupListener listener)
	{
		this.listener = listener;
	}

}
