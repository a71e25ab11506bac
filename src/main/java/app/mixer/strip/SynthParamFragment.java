/*
 * Base fragment that links a set of knobs to one engine track: knobIds maps each knob view id to a
 * parameter index, knob moves go to the engine as float events, and a handler-driven poll reads
 * the track's parameters back into the knobs. Polling starts on resume with one immediate read and
 * a poll message queued 100 ms later, and pending poll messages are removed on pause. A read is
 * skipped for 300 ms after the last knob change so engine values do not overwrite a knob being
 * moved. Subclasses must fill knobIds before bindKnobs, and engine must be set before a mapped
 * knob changes.
 */
package app.mixer.strip;

import android.support.v7.view.ActionMode;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.event.FloatEvent;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.view.KnobView;

/**
 * Base class for synth params
 */

public abstract class SynthParamFragment extends Fragment implements KnobView.KnobListener, KnobView.ValueFormatter, ActionMode.Callback {

    public AudioEngine engine;
    public int trackIndex;
    protected ActionMode actionMode;
    private long lastTouchTime;
    protected int selectedKnobId;
    protected boolean knobSelected;
    /**
     * Knob view id to engine parameter index; null until a subclass fills it, and bindKnobs and
     * applyEngineValues iterate it.
     */
    protected SparseArray<Integer> knobIds;
    protected SparseArray<Integer> knobRanges;
    protected SparseArray<String> knobLabels;

    private Handler pollHandler = new PollHandler(this);

    public SynthParamFragment() {

        knobSelected = false;
        selectedKnobId = 0;
        lastTouchTime = 0;
    }

    /**
     * Read parameter values from the engine unless a knob was touched recently
     */
    void pollEngine() {

        // Example: a knob change at 1000 ms blocks reads until after 1300 ms.
        if (System.currentTimeMillis() > lastTouchTime + 300) {
            ParamList paramList = new ParamList();
            // The native call fills a fresh list with this track's parameter values.
            NativeApi.readParams(trackIndex, paramList);

            applyEngineValues(paramList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting the runnable reads values right away instead of waiting for the first 100 ms
        // poll delay.
        pollHandler.post(new MeterPollRunnable(this));

        restartPolling();
    }

    protected void bindKnobs(View view) {

        for (int i = 0; i < knobIds.size(); i++) {
            int knobId = knobIds.keyAt(i);
            KnobView knobView = (KnobView) view.findViewById(knobId);
            if (knobView != null) {
                knobView.setKnobListener(this);
                knobView.setValueFormater(this);
            }
        }

    }

    protected void selectKnob(KnobView knobView) {

        View root = getView();
        if (root != null) {

            // The previous knob is deselected first, so this method leaves one knob in the view
            // marked selected.
            View oldKnob = root.findViewById(selectedKnobId);
            if (oldKnob != null) {
                oldKnob.setSelected(false);
            }

            selectedKnobId = knobView.getId();
            knobSelected = true;

            View newKnob = root.findViewById(selectedKnobId);
            if (newKnob != null) {
                newKnob.setSelected(true);
            }
        }
    }
    /**
     * Finish action mode
     */
    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    void schedulePoll() {
        // Message code 1 is the poll tick; restartPolling and stopPolling remove it by the same
        // code.
        pollHandler.sendMessageDelayed(pollHandler.obtainMessage(1), 100);
    }

    void restartPolling() {
        pollHandler.removeMessages(1);
        schedulePoll();
    }

    void stopPolling() {
        pollHandler.removeMessages(1);
    }

    public void setLastTouchTime(long l) {
        lastTouchTime = l;
    }

    protected void applyEngineValues(ParamList paramList) {

        View root = getView();
        if (root != null) {
            for (int i = 0; i < knobIds.size(); i++) {
                int knobId = knobIds.keyAt(i);
                int valueIndex = knobIds.valueAt(i);

                KnobView knobView = (KnobView) root.findViewById(knobId);
                // The size check skips parameters the engine did not return; index 5, for example,
                // needs at least six values.
                if (knobView != null && valueIndex < paramList.values.size()) {

                    knobView.setValue(paramList.values.get(valueIndex).floatValue());
                }
            }
        }
    }

    /**
     * Clear selected knob
     */
    protected void clearKnobSelection() {
        View root = getView();
        if (root != null) {

            View oldKnob = root.findViewById(selectedKnobId);
            if (oldKnob != null) {
                oldKnob.setSelected(false);
            }

            selectedKnobId = 0;
            knobSelected = false;
        }
    }

    /**
     * Start action mode
     */
    protected void startActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        } else {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
    }

    @Override
    public void onReleased(KnobView kv) {

    }

    @Override
    public void onPressed(KnobView kv) {

    }

    @Override
    public boolean onValueChanged(KnobView knobView, double value) {

        boolean found = false;
        int knobId = knobView.getId();
        // The -1 default marks knobs not in the map; those return false and send nothing.
        if (knobIds.get(knobId, -1) != -1) {
            found = true;

            int paramId = knobIds.get(knobId);

            // The event carries the track in slot, the parameter index in intValue and the knob
            // value as a float.
            FloatEvent fe = new FloatEvent();
            fe.flags = 1;
            fe.slot = trackIndex;
            fe.intValue = paramId;
            fe.floatValue = (float) value;
            engine.scheduleEvent(fe);
            // Recording the touch time pauses engine read-back for 300 ms.
            setLastTouchTime(System.currentTimeMillis());
        }

        return found;
    }


    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false aborts creating the action mode, so startSupportActionMode gives null
        // here unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }
}
