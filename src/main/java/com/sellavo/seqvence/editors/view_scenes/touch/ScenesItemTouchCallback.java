package com.sellavo.seqvence.editors.view_scenes.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.sellavo.seqvence.editors.view_scenes.ScenesAdapter;

/**
 * Long-press drag up or down reorders the scenes; a swipe removes one while more than one is
 * left. The last row, which adds a scene, neither moves nor swipes.
 */
public class ScenesItemTouchCallback extends ItemTouchHelper.Callback {

    private final ScenesAdapter adapter;

    public ScenesItemTouchCallback(ScenesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getAdapterPosition() >= adapter.getSceneCount()) {
            return makeMovementFlags(0, 0);
        }
        int swipe = adapter.getSceneCount() > 1 ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipe);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        adapter.moveScene(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeScene(viewHolder.getAdapterPosition());
    }
}
