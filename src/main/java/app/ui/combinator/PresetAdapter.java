/*
 * RecyclerView adapter that shows preset file names without their extension and tracks one
 * selected row. Each PresetItemView reports clicks back through this adapter with its bind-time
 * position. Row clicks move the selection and rebind the old and new rows, and load clicks go
 * straight to the SelectionListener.
 */
package app.ui.combinator;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.util.List;

/**
 * Adapter for the preset list.
 */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetHolder>  implements PresetItemView.ItemListener {

    public interface SelectionListener {
        void onSelectionChanged(int i);
        void onLoadRequested(int i);
    }

    public static class PresetHolder extends RecyclerView.ViewHolder {
        public PresetItemView view;
        public PresetHolder(PresetItemView v) {
            super(v);
            view = v;
        }
    }

    private final List<String> presets;
    private final boolean proOnly;
    private final SelectionListener listener;
    private final String actionName;

    /**
     * -1 means no row is selected, and no row is activated until the first row click.
     */
    private int selectedPosition = -1;


    public PresetAdapter(List<String> presets, String actionName, boolean proOnly, SelectionListener listener) {
        this.presets = presets;
        this.actionName = actionName;
        this.listener = listener;
        this.proOnly = proOnly;
    }

    @Override
    public void onBindViewHolder(PresetHolder holder, final int position) {
        holder.view.setPosition(position);

        String displayText = FileUtils.stripExtension(presets.get(position));

        // With proOnly false every label gets the suffix and the row is not loadable; with true,
        // labels are plain and the load button can appear.
        if (!proOnly) {
            displayText += " (pro only)";
        }

        holder.view.setDisplayText(displayText);
        // This must come before setActivated, which reads the loadable flag to decide whether the
        // load button shows.
        holder.view.setLoadable(proOnly);
        holder.view.setActivated(selectedPosition == position);
    }

    @Override
    public PresetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PresetItemView view = new PresetItemView(parent.getContext());
        view.setListener(this);
        view.setActionName(actionName);
        return new PresetHolder(view);
    }

    @Override
    public void onLoadClick(int position) {
        if (listener != null) {
            listener.onLoadRequested(position);
        }
    }


    @Override
    public int getItemCount() {
        return presets.size();
    }

    @Override
    public void onRowClick(int position) {

        // Rebinding both the previous and the new row lets onBindViewHolder move the activated
        // state; out-of-range positions such as -1 are not rebound but still reach the listener.
        if ((selectedPosition >= 0) && (selectedPosition < getItemCount()))
            notifyItemChanged(selectedPosition);

        selectedPosition = position;

        if ((selectedPosition >= 0) && (selectedPosition < getItemCount()))
            notifyItemChanged(selectedPosition);

        if (listener != null)
            listener.onSelectionChanged(selectedPosition);
    }
}
