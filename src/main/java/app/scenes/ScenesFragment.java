/*
 * Scene list screen that shows the engine's sequencer controller in a RecyclerView with touch
 * handling and forwards engine notifications to its adapter. onActivityCreated registers this
 * fragment with the controller, clock, processor and transport animator, then builds the adapter
 * and touch helper. onEvent forwards each notification once the adapter exists.
 * unregisterListeners detaches from the same four notifiers. It runs from onDestroyView and from
 * the holder before it replaces this fragment.
 */
package app.scenes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.Listener;
import app.base.Notifier;
import app.config.Sequencer;
import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view_scenes.ScenesAdapter;
import com.sellavo.seqvence.editors.view_scenes.touch.ScenesItemTouchCallback;

public class ScenesFragment extends Fragment implements Listener {

    private ScenesAdapter scenesAdapter;


    @Override
    public void onDestroyView() {

        // Removing the listeners before the view goes away stops the engine notifiers from keeping
        // this fragment referenced and calling onEvent after teardown.
        unregisterListeners();
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;

        rootView = inflater.inflate(co.seqvence.seqvence2.free.R.layout.fragment_scenes, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Sequencer data = AudioEngine.getInstance().config.getController();

        data.addListener(this);
        AudioEngine.getInstance().clock.addListener(this);
        AudioEngine.getInstance().processor.addListener(this);
        AudioEngine.getInstance().transportAnimator.addListener(this);

        scenesAdapter = new ScenesAdapter(data, false);
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerScenes);
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(scenesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ScenesItemTouchCallback callback = new ScenesItemTouchCallback(scenesAdapter);
        // Kept in a field; it is attached after the adapter is set, so it works on the list the
        // adapter fills.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private ItemTouchHelper touchHelper;



    public void unregisterListeners() {
        // detach from every notifier registered in onActivityCreated(), skipping parts that are already gone

        if (AudioEngine.getInstance() != null)
            if (AudioEngine.getInstance().config.getController() != null)
                AudioEngine.getInstance().config.getController().removeListener(this);

        if (AudioEngine.getInstance() != null)
            if (AudioEngine.getInstance().clock != null)
                AudioEngine.getInstance().clock.removeListener(this);

        if (AudioEngine.getInstance() != null)
            if (AudioEngine.getInstance().processor != null)
                AudioEngine.getInstance().processor.removeListener(this);

        if (AudioEngine.getInstance() != null)
            if (AudioEngine.getInstance().transportAnimator != null)
                AudioEngine.getInstance().transportAnimator.removeListener(this);

    }

    @Override
    public void onEvent(Notifier sender, int evt, Object param) {

        // Covers the gap between listener registration in onActivityCreated() and adapter creation.
        if (scenesAdapter != null)
            scenesAdapter.onEvent(sender, evt, param);
    }
}
