package com.sellavo.seqvence.editors.view_scenes;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.Listener;
import app.base.Notifier;
import app.config.Section;
import app.config.Sequencer;
import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

/**
 * The sequencer's sections as a list of scene rows. A tap makes the scene current; rows are
 * reordered through moveScene and removed through removeScene. A last "+" row adds a scene. The
 * current scene is marked, and its progress bar is full while the processor plays. In compact
 * mode the rows leave out the scene name.
 */
public class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.SceneHolder> implements Listener {

    public static class SceneHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ViewItemPreview preview;
        final ViewItemProgress progress;
        final TextView title;
        private final ScenesAdapter adapter;

        public SceneHolder(View v, ScenesAdapter adapter) {
            super(v);
            this.adapter = adapter;
            preview = (ViewItemPreview) v.findViewById(R.id.viewItemPreview);
            progress = (ViewItemProgress) v.findViewById(R.id.viewItemProgress);
            title = (TextView) v.findViewById(R.id.textTitle);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            adapter.selectScene(getAdapterPosition());
        }
    }

    private final Sequencer sequencer;
    private final boolean compact;

    public ScenesAdapter(Sequencer sequencer, boolean compact) {
        this.sequencer = sequencer;
        this.compact = compact;
    }

    @Override
    public SceneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_scene, parent, false);
        SceneHolder holder = new SceneHolder(v, this);
        if (viewType == 1) {
            holder.preview.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.title.setText("+");
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position < sequencer.getSectionCount() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(SceneHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            return;
        }
        Section section = sequencer.getSection(position);
        boolean current = section.id == sequencer.getCurrentSectionId();

        holder.preview.setCombModel(sequencer);
        holder.preview.setSceneId(section.id);
        holder.preview.setActivated(current);
        holder.preview.invalidate();

        holder.progress.setSceneId(section.id);
        if (current && AudioEngine.getInstance().processor.getState() == 1) {
            holder.progress.showFull();
        } else {
            holder.progress.reset();
        }

        holder.title.setText(section.name);
        holder.title.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return sequencer.getSectionCount() + 1;
    }

    public int getSceneCount() {
        return sequencer.getSectionCount();
    }

    /**
     * Switches to the scene at position and rebuilds playback for it; the "+" row adds a scene.
     */
    void selectScene(int position) {
        Section section = sequencer.getSection(position);
        if (section != null) {
            sequencer.changeSection(section.id);
            sequencer.requestRefresh();
        } else if (position == sequencer.getSectionCount()) {
            sequencer.addSection();
        }
    }

    public void moveScene(int from, int to) {
        sequencer.moveSection(from, to);
    }

    public void removeScene(int position) {
        sequencer.removeSection(position);
    }

    /**
     * Every sequencer notice redraws the rows, except a move (804, {from, to}), which moves one
     * row. From the clock, and from the processor on a play state change (bit 2), only the marks
     * change. Other senders, such as the position updates, are ignored.
     */
    @Override
    public void onEvent(Notifier sender, int type, Object param) {
        if (sender == sequencer) {
            if (type == 804) {
                int[] move = (int[]) param;
                notifyItemMoved(move[0], move[1]);
            } else {
                notifyDataSetChanged();
            }
        } else if (sender == AudioEngine.getInstance().clock
                || (sender == AudioEngine.getInstance().processor && (type & 2) != 0)) {
            notifyDataSetChanged();
        }
    }
}
