package com.sellavo.seqvence.editors.view_scenes.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.sellavo.seqvence.editors.view_scenes.ScenesAdapter;

/**
 * Long-press drag up or down reorders the scenes; there is no swipe.
 */
public class ScenesItemTouchCallback extends ItemTouchHelper.Callback {

    private final ScenesAdapter adapter;

    public ScenesItemTouchCallback(ScenesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        adapter.moveScene(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
