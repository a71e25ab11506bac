/*
 * Shows the automation entries (params) of one event in a pattern so the user can open or delete
 * one. onCreateView reads trackIndex and patternIndex from the arguments, registers with the
 * shared Sequencer and fills the list through reloadClips. Tapping a row returns the chosen
 * indices to the host activity as an OK result and finishes it. onParamSelected removes an entry
 * and broadcasts key 903, which reaches this fragment's onEvent and rebuilds the list.
 * onDestroyView unregisters the listener added in onCreateView.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.base.Listener;
import app.base.Notifier;
import app.config.AutomationRef;
import app.config.Event;
import app.config.Pattern;
import app.config.Sequencer;
import app.context.AudioEngine;

public class AutomationClipsFragment extends Fragment
        implements AdapterView.OnItemClickListener, Listener, ParamListAdapter.ParamSelectListener {
    private Sequencer project;
    private ListView listView;
    private int trackIndex;
    private int patternIndex;
    private ParamListAdapter adapter;

    /**
     * A new adapter is built only when the pattern exists and patternIndex lies inside its clips;
     * otherwise the list keeps whatever adapter it already had, or none.
     */
    private void reloadClips() {
        Pattern tc = project.getPattern(trackIndex);
        if (tc != null && patternIndex >= 0 && patternIndex < tc.clips.size()) {
            Event pc = tc.clips.get(patternIndex);
            adapter = new ParamListAdapter(getActivity(), pc.params, this);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        project.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(co.seqvence.seqvence2.free.R.layout.fragment_automation_clips, container, false);
        listView = (ListView)view.findViewById(co.seqvence.seqvence2.free.R.id.listView);
        listView.setOnItemClickListener(this);
        project = AudioEngine.getInstance().config.getController();
        project.addListener(this);
        // Bundle.getInt returns 0 when a key is absent, so missing arguments select track 0 and
        // event 0.
        trackIndex = getArguments().getInt("trackIndex");
        patternIndex = getArguments().getInt("patternIndex");
        reloadClips();
        return view;
    }

    @Override
    public void onParamSelected(int n) {
        Pattern tc = project.getPattern(trackIndex);
        if (tc != null && patternIndex >= 0 && patternIndex < tc.clips.size()) {
            Event pc = tc.clips.get(patternIndex);
            // Track and event index travel as the data payload of the 903 notification sent below.
            int[] tp = {trackIndex, patternIndex};

            if (n >= 0 && n < pc.params.size()) {
                // removes the automation entry and its controller on the target channel
                AutomationRef ai = pc.params.remove(n);
                // The removed entry's setId selects the channel and its patternId the slot to drop
                // there.
                project.getEngine().getChannel(ai.setId).removeSlot(ai.patternId);

                project.notifyListeners(903, tp, null);
                project.requestRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position must be a valid adapter index; it is sent back unchanged as
        // automationIndex.
        if (i >= 0 && i < adapter.getCount()){
            Intent data = new Intent();
            data.putExtra("trackIndex", trackIndex);
            data.putExtra("patternIndex", patternIndex);
            data.putExtra("automationIndex", i);

            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onEvent(Notifier sender, int key, Object data) {
        // Only project notifications with key 901 or 903 trigger a rebuild; all others are
        // ignored.
        if (sender == project){
            if(key == 901 || key == 903){
                reloadClips();
            }
        }
    }


}
