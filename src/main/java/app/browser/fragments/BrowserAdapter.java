/*
 * Shows a BrowserEngine's entries as rows of a list. For each position, the row count, display
 * text, icon and loadable flag come from the engine. Every row's load button reports to the single
 * click listener given to the constructor. Items and ids are just positions, so callers look
 * entries up in the engine by index.
 */
package app.browser.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sellavo.seqvence.editors.browser.BrowserEngine;
import com.sellavo.seqvence.editors.browser.BrowserListItemView;

public class BrowserAdapter extends BaseAdapter
{
	protected Context context;
	View.OnClickListener clickListener;

	private BrowserEngine model;

	public BrowserAdapter(Context context, BrowserEngine model, View.OnClickListener clickListener)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BrowserListItemView itemView;
		// Reuses a recycled row when the list offers one; the cast assumes every row in this list
		// was made by this adapter.
		if (convertView == null)
		{
			itemView = new BrowserListItemView(context);
		}
		else
		{
			itemView = (BrowserListItemView) convertView;
		}

		itemView.setDisplayText(model.getDisplayText(position));

		Integer icon = model.getIcon(position);
		if (icon != null)
		{
			itemView.setImageResource(icon);
		}
		else
		{
			// When the engine has no icon, -1 is still passed instead of skipping the call, so a
			// recycled row always gets a value for its current position.
			itemView.setImageResource(-1);
		}
		// Only file entries get the load button enabled, and every row shares the same listener.
		itemView.setLoadable(model.isFileEntry(position));
		itemView.setBtnLoadOnClickListener(clickListener);

		return itemView;
	}

}
