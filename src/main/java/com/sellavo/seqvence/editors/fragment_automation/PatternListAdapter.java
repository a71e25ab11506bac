/*
 * Lists pattern numbers for a list view, one row per entry, each labelled with a 1-based pattern
 * name and the adapter's single paramName. A row's delete tap reaches the PatternSelectListener as
 * its row position after a range check.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class PatternListAdapter extends BaseAdapter implements PatternItemView.PatternDeleteListener {

    final Context context;
    final ArrayList<Integer> patterns;
    final PatternSelectListener listener;
    /**
     * Shown unchanged on every row.
     */
    final String paramName;

    public PatternListAdapter(
            Context context,
            ArrayList<Integer> patterns,
            PatternSelectListener listener,
            String paramName) {
        this.context = context;
        this.patterns = patterns;
        this.listener = listener;
        this.paramName = paramName;
    }

    /**
     * Positions outside the list are ignored. The listener gets the row position, which it maps to
     * the pattern number itself.
     */
    @Override
    public void onDelete(int position) {
        if (position < 0 || position >= patterns.size()) {
            return;
        }
        if (listener != null)
            listener.onPatternSelected(position);
    }

    @Override
    public int getCount() {
        return patterns.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row position, not the stored pattern number.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PatternItemView view;
        if (convertView == null)
            view = new PatternItemView(context);
        else
            view = (PatternItemView) convertView;

        if (position >= 0 &&
                position < patterns.size()) {
            // Stored numbers are 0-based and shown 1-based: an entry of 0 displays as "Pattern 1".
            String name = String.format("Pattern %d", patterns.get(position) + 1);
            view.setPatternName(name);
            view.setParamName(paramName);
            // The index tells the row which position to report back through onDelete.
            view.setIndex(position);
            view.setListener(this);
        }

        return view;
    }

    public interface PatternSelectListener {
        void onPatternSelected(int position);
    }
}
