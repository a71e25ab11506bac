/*
 * Feeds the BrowserEngine's current entries to a ListView. Count, text, icon and loadability all
 * come from the engine by position, and each row's load button reports to the owning BrowserView.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter class that connects UI with browser engine.
 */
public class BrowserAdapter extends BaseAdapter {

    private BrowserView view;
    private BrowserEngine engine;
    private Context context;

    public BrowserAdapter(Context context, BrowserEngine engine, BrowserView view) {
        this.context = context;
        this.engine = engine;
        this.view = view;
    }

    @Override
    public int getCount() {
        return engine.getCount();
    }

    @Override
    public Object getItem(int i) {
        // only the position; the item data is read from the engine
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BrowserListItemView view;

        // A recycled row is cast to BrowserListItemView, so convertView must come from this
        // adapter's own rows.
        if (convertView == null) {
            view = new BrowserListItemView(context);
        } else {
            view = (BrowserListItemView) convertView;
        }

        view.setDisplayText(engine.getDisplayText(position));
        Integer drawable = engine.getIcon(position);

        if (drawable != null) {
            view.setImageResource(drawable);
        } else {
            // -1 is passed when the engine has neither an entry icon nor a type icon for the row.
            view.setImageResource(-1);
        }

        // Load-button clicks go to BrowserView.onClick, which finds the row from the button view.
        view.setBtnLoadOnClickListener(this.view);
        // Only file entries (type 1) are marked loadable.
        view.setLoadable(engine.isFileEntry(position));
        return view;
    }
}
