/*
 * Hosts up to two XY controller groups and binds each axis to an engine parameter kept in the
 * shared UI state, where group i uses state.tracks entry i and its pairs[0] and pairs[1] for X and
 * Y. Drags become FloatEvents sent to the audio output, while a 300 ms handler loop running
 * between onResume and onPause reads parameter values back into the views and refreshes labels.
 * Assignment goes through ChooseParamDialog, which returns destination and parameter to
 * onParamChosen, and describeTarget turns those numbers into labels.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.EngineState;
import app.config.TimedItem;
import app.context.AudioEngine;
import app.event.FloatEvent;
import app.sequencer.ui.SequencerState;
import app.sequencer.ui.UiStateController;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.activities.ActivityMain;
import com.sellavo.seqvence.editors.activities.MainActivityBase;

import java.util.ArrayList;

public class XYControllerFragment extends Fragment implements ViewXYControllerGroup.GroupListener, ChooseParamDialog.ChooseListener {

    private ArrayList<ViewXYControllerGroup> groups = new ArrayList<>();

    /**
     * Labels refresh on every fifth tick, about every 1.5 s at the 300 ms interval.
     */
    private int counter = 0;

    /**
     * Wall-clock ms of the last drag that reached a group, compared against in pollValues.
     */
    private long lastTouchTime = 0L;

    final void onValueTick() {

        // Skips only while an attached activity is off page 0; with no activity the tick still
        // counts.
        MainActivityBase act = (ActivityMain)getActivity();
        if (act != null && act.getCurrentPage() != 0) return;
        ++counter;
        if (counter == 5) {
            updateLabels();
            counter = 0;
        }
    }

    final void pollValues() {
        MainActivityBase act = (ActivityMain)getActivity();
        if (act != null && act.getCurrentPage() != 0) return;

        SequencerState state = AudioEngine.getInstance().uiState;

        long now = System.currentTimeMillis();

        // skip while the user has just moved a controller
        if (now > lastTouchTime + 300) {
            ensureSlots();
            for (int i = 0; i < groups.size(); ++i) {

                ViewXYControllerGroup group = groups.get(i);
                UiStateController tmState = state.tracks.get(i);
                for (int j = 0; j < 2; ++j) {
                    UiStateController.ControlPair pair = tmState.pairs[j];
                    // A negative destId marks an unassigned axis; a value is applied only when the
                    // native read returns a list reaching paramId.
                    if (pair.destId >= 0) {
                        ParamList values = new ParamList();
                        NativeApi.readParams(pair.destId, values);
                        if (!values.values.isEmpty() && pair.paramId < values.values.size()) {
                            float value = values.values.get(pair.paramId);
                            group.setValue(j, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same read as pollValues without the page and recent-drag checks, so onResume shows current
     * values at once.
     */
    private void refreshValues() {

        SequencerState state = AudioEngine.getInstance().uiState;
        ensureSlots();
        for (int i = 0; i < groups.size(); ++i) {
            ViewXYControllerGroup group = groups.get(i);
            UiStateController tmState = state.tracks.get(i);
            for (int j = 0; j < 2; ++j) {
                UiStateController.ControlPair pair = tmState.pairs[j];
                if (pair.destId >= 0) {
                    ParamList values = new ParamList();
                    NativeApi.readParams(pair.destId, values);
                    if (!values.values.isEmpty() && pair.paramId < values.values.size()) {
                        float value = values.values.get(pair.paramId);
                        group.setValue(j, value);
                    }
                }
            }
        }
    }

    /**
     * Adds entries so each group index has a UiStateController; the list is never shrunk.
     */
    private void ensureSlots() {
        SequencerState state = AudioEngine.getInstance().uiState;
        if (groups.size() > state.tracks.size()) {
            int newOnes = groups.size() - state.tracks.size();
            for (int i = 0; i < newOnes; ++i) {
                state.tracks.add(new UiStateController());
            }
        }
    }

    private void updateLabels() {

        SequencerState state = AudioEngine.getInstance().uiState;

        ensureSlots();

        for (int i = 0; i < groups.size(); ++i) {
            ViewXYControllerGroup group = groups.get(i);
            UiStateController tmState = state.tracks.get(i);
            for (int j = 0; j < 2; ++j) {
                UiStateController.ControlPair pair = tmState.pairs[j];
                // Only axes with both ids set are relabelled; others keep their current text.
                if (pair.destId >= 0 && pair.paramId >= 0) {
                    group.setLabel(j, describeTarget(pair.destId, pair.paramId,
                            AudioEngine.getInstance().config.getEvents()));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartRefresh first removes pending messages, so repeated resumes still leave a single
        // message queued.
        restartRefresh();
        refreshValues();
        updateLabels();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    static final int MSG_UPDATE_VALUES = 2;

    /**
     * Created with the constructing thread's looper; holds this fragment for its callbacks.
     */
    private Handler handler = new UpdateHandler(this);

    void scheduleRefresh() {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_VALUES), 300);
    }

    void restartRefresh() {
        handler.removeMessages(MSG_UPDATE_VALUES);
        scheduleRefresh();
    }

    void cancelRefresh() {
        handler.removeMessages(MSG_UPDATE_VALUES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing first keeps recreated views from adding groups twice; an id not found is
        // skipped.
        groups.clear();

        View v = inflater.inflate(R.layout.fragment_xy_controller, container, false);

        int[] ids = new int[]{R.id.xyController1, R.id.xyController2};

        for (int i = 0; i < ids.length; ++i) {
            ViewXYControllerGroup group = (ViewXYControllerGroup) v.findViewById(ids[i]);
            if (group != null) {
                group.setListener(this);
                groups.add(group);
            }
        }
        return v;
    }

    @Override
    public void onValuesChanged(ViewXYControllerGroup group, float[] value) {

        SequencerState state = AudioEngine.getInstance().uiState;

        for (int i = 0; i < groups.size(); ++i) {
            // Groups match by view id; with no tracks entry for that index nothing is sent. Each
            // fully assigned axis becomes one event with slot destId, intValue paramId and that
            // axis's value.
            if (group.getId() == groups.get(i).getId() && i < state.tracks.size()) {
                UiStateController tmState = state.tracks.get(i);
                for (int j = 0; j < 2; ++j) {
                    if (tmState.pairs[j].destId >= 0 && tmState.pairs[j].paramId >= 0) {
                        FloatEvent ev = new FloatEvent();
                        ev.flags = 1;
                        ev.slot = tmState.pairs[j].destId;
                        ev.intValue = tmState.pairs[j].paramId;
                        ev.floatValue = value[j];
                        AudioEngine.getInstance().audioOutput.scheduleEvent(ev);
                    }
                }
                lastTouchTime = System.currentTimeMillis();
                break;
            }
        }

    }

    @Override
    public void onChooseParam(ViewXYControllerGroup ctrl, int ndx) {

        Bundle b = new Bundle();
        // Axis and view id travel through the dialog's arguments back to onParamChosen; this
        // fragment's tag lets the dialog find it again.
        b.putInt("ndx", ndx);
        b.putInt("viewId", ctrl.getId());

        ChooseParamDialog chooser =
                ChooseParamDialog.newInstance("Assign param", this.getTag(), b);
        chooser.show(getFragmentManager(), "dialogChooseParam");
    }

    @Override
    public void onParamChosen(Bundle info, int dest, int param) {
        int ndx = info.getInt("ndx");
        int viewId = info.getInt("viewId");
        ensureSlots();
        SequencerState state = AudioEngine.getInstance().uiState;

        // If no group has viewId the state stays unchanged, but labels are refreshed anyway.
        for (int i = 0; i < groups.size(); ++i) {
            ViewXYControllerGroup group = groups.get(i);
            if (group.getId() == viewId) {
                state.tracks.get(i).pairs[ndx].destId = dest;
                state.tracks.get(i).pairs[ndx].paramId = param;
                break;
            }
        }

        updateLabels();
    }

    /**
     * Decodes destination and parameter into a label, "-" when unknown: 4 to 17 is a type 3
     * track's parameter, 1000 is output volume for parameter 0 or group volume for 1 to 4, and
     * multiples of 100 from 1100 are channel sends.
     */
    public static String describeTarget(int dest, int param, EngineState sConf) {

        String outText = "-";

        if (4 <= dest && dest < 18) {
            TimedItem mdConf = sConf.findTrackById(dest);
            if (mdConf != null) {
                if (mdConf.getType() == 3) {
                    if (param >= 0 && param < ParamLabels.labels.length) {
                        outText = String.format("%s/%s", sConf.getModuleName(mdConf.getId()), ParamLabels.labels[param]);
                    }
                }
            }
        } else if (dest == 1000) {
            if (param == 0) {
                outText = "Out Volume";
            } else {
                if (1 <= param && param <= 4) {
                    TimedItem mdConf = sConf.findTrackById(param - 1);
                    if (mdConf != null) {
                        if (mdConf.getType() == 5) {
                            outText = sConf.getModuleName(mdConf.getId());
                        }
                    }
                    // A missing track or one not of type 5 still gets a label, with "-" as its
                    // name.
                    outText = String.format("%s/Group Volume", outText);
                }
            }
        } else if (dest >= 1100) {
            // Example: 3500 gives index 24, so bank 2, slot 0 and "name/Chan1/Volume" for
            // parameter 0; 5900 gives index 48, which maps to track 4.
            int instIndex = (dest - 1100) / 100;
            if ((dest % 100) == 0) {
                if (param >= 0 && param < SendNames.names.length) {
                    if (instIndex >= 0 && instIndex < 48) {
                        int bank = instIndex / 12;
                        int slot = instIndex % 12;

                        TimedItem mdConf = sConf.findTrackById(bank);
                        if (mdConf != null) {
                            if (mdConf.getType() == 5) {
                                outText = sConf.getModuleName(mdConf.getId());
                            }
                        }
                        outText = String.format("%s/Chan%d/%s", outText, slot + 1, SendNames.names[param]);
                    } else if (48 <= instIndex && instIndex < 96) {
                        int bank = instIndex - 48 + 4;
                        TimedItem mdConf = sConf.findTrackById(bank);
                        if (mdConf != null) {
                            outText = sConf.getModuleName(mdConf.getId());
                        }
                        outText = String.format("%s/%s", outText, SendNames.names[param]);
                    }
                }
            }
        }

        return outText;
    }
}
