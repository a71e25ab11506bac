/*
 * Feeds automation parameter rows to a list view, building each row's label from an AutomationRef
 * and routing a row's delete action to the select listener as the row's position. Rows are
 * recycled through convertView, so text, index and listener are set again for each in-range
 * position.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.config.AutomationRef;

import java.util.ArrayList;

public class ParamListAdapter extends BaseAdapter implements AutomationClipView.ClipDeleteListener {

    final Context context;
    final ArrayList<AutomationRef> items;
    final ParamSelectListener listener;

    public ParamListAdapter(
            Context context,
            ArrayList<AutomationRef> items,
            ParamSelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onDelete(int position) {
        if (listener != null)
            listener.onParamSelected(position);
    }

    @Override
    public int getCount() {
        return items.size();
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
        AutomationClipView view;
        if (convertView == null)
            view = new AutomationClipView(context);
        else
            view = (AutomationClipView) convertView;

        if (position >= 0 &&
                position < items.size()) {

            AutomationRef ref = items.get(position);
            String s;
            // An empty paramName falls back to numeric ids, e.g. destId 3 and paramId 7 give
            // "Instr 3: param 7".
            if (!ref.paramName.isEmpty())
                s = String.format("%s: %s", ref.destName, ref.paramName);
            else
                s = String.format("Instr %d: param %d", ref.destId, ref.paramId);
            view.setText(s);
            view.setIndex(position);
            view.setListener(this);
        }

        return view;
    }

    public interface ParamSelectListener {
        void onParamSelected(int paramIndex);
    }
}
