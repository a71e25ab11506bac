/*
 * Shows a list of names in rows inflated from view_item_quick_dir_browser. The first row gets an
 * up-arrow icon and every other row an open-folder icon. getItem and getItemId both return just
 * the position.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

import java.util.List;

/**
 * Adapter that lists directory names
 */

public class DirectoryAdapter extends BaseAdapter {

    final List<String> names;
    final Context context;

    public DirectoryAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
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
        View view = convertView;
        // Rows are inflated only when no recycled view is offered, and recycled rows get their
        // text and icon rewritten.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.view_item_quick_dir_browser, parent, false);
        }

        // Out-of-range positions return the view with its previous content.
        if (position >= 0 && position < names.size()) {
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            text1.setText(names.get(position));

            // Position 0 is drawn as the way up, so the names list is expected to start with that
            // entry.
            int icon = position == 0 ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_folder_open_white_24dp;
            ((ImageView) view.findViewById(R.id.image1)).setImageResource(icon);
        }

        return view;
    }
}
