/*
 * Shows which clips of one track's pattern carry automation for a single destination and
 * parameter, and lets the user add, remove and open that automation. onCreateView reads the
 * trackIndex, param_id, dest_id, dest_name and param_name arguments and registers the fragment as
 * a listener on the sequencer model; onDestroyView unregisters it. Adding creates a slot in
 * channel 207 through createInFreeSlot, sized to the source track's length, and attaches an
 * AutomationRef to the clip. Removing detaches the ref and removes that slot. Both paths notify
 * the model, and onEvent rebuilds the list when those notifications arrive, so the list is
 * refreshed through the model rather than directly.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.context.AudioEngine;
import app.config.AutomationRef;
import app.config.Channel;
import app.config.Event;
import app.config.Pattern;
import app.config.Sequencer;
import app.config.Track;
import app.base.Listener;
import app.base.Notifier;
import app.ui.dialog.ItemPickerDialogFragment;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityAutomationEditor;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;

import java.util.ArrayList;
import java.util.Iterator;

public class AutomationPatternsFragment extends Fragment implements
        AdapterView.OnItemClickListener, Listener, PatternListAdapter.PatternSelectListener, ItemPickerDialogFragment.ItemPickerListener
{
    private int trackIndex;
    private int paramId;
    private int destId;
    private String destName;
    private String paramName;
    /**
     * Maps picker positions to the indices of clips that lack this automation. showPatternChooser
     * fills it and onItemSelected reads it back, so it must stay unchanged while the picker is
     * open.
     */
    private ArrayList<Integer> addableIndices = new ArrayList<>();
    private Sequencer model;
    private PatternListAdapter adapter;
    /**
     * Maps list positions to the indices of clips that have this automation. reloadAdapter
     * rebuilds it.
     */
    private ArrayList<Integer> visibleIndices = new ArrayList<>();
    private ListView listView;

    @Override
    public void onDestroyView() {
        // model is assigned in onCreateView, so this relies on the view having been created.
        model.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_automation_clips, container, false);

        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        model = AudioEngine.getInstance().config.getController();
        model.addListener(this);

        // getArguments must not be null, and the fragment must be created with all five keys.
        Bundle args = this.getArguments();
        trackIndex = args.getInt("trackIndex");
        paramId = args.getInt("param_id");
        destId = args.getInt("dest_id");
        destName = args.getString("dest_name");
        paramName = args.getString("param_name");

        reloadAdapter();

        return rootView;
    }

    private void reloadAdapter()
    {
        // When the track has no pattern, the adapter is not replaced and the list keeps showing
        // its previous contents.
        Pattern pattern = model.getPattern(trackIndex);
        if(pattern != null)
        {
            visibleIndices.clear();
            for(int i=0; i<pattern.clips.size(); i++)
            {
                Event clip = pattern.clips.get(i);
                // Suppose clips 0 to 3 exist and only 1 and 3 have this automation. visibleIndices
                // becomes [1, 3], so list position 1 refers to clip 3.
                AutomationRef automationRef = clip.findParam(destId, paramId);
                if(automationRef != null)
                    visibleIndices.add(i);
            }

            String headerText = String.format("%s: %s", destName, paramName);
            adapter = new PatternListAdapter(getActivity(), visibleIndices, this, headerText);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_automation_patterns, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add) {
            showPatternChooser();
        }
        // Every menu item is reported as handled, not only action_add.
        return true;
    }

    private void showPatternChooser() {
        boolean isUnlocked = AudioEngine.getInstance().mixerBoard.isPro();
        // countAutomations sums over all patterns. Outside pro mode, one automation anywhere in
        // the project blocks adding another here.
        int count = countAutomations();
        if(!isUnlocked && (count >= 1))
        {
            openNewAppScreen(R.string.msg_num_automation_limit);
            return;
        }

        Pattern pattern = model.getPattern(trackIndex);

        if(pattern != null) {
            addableIndices.clear();
            for(int i=0; i<pattern.clips.size(); i++)
            {
                Event clip = pattern.clips.get(i);
                AutomationRef automationRef = clip.findParam(destId, paramId);
                // Clip indices are shown 1-based in the picker: clip 0 is listed as "Pattern 1".
                if(automationRef == null)
                    addableIndices.add(i);
            }
        }

        // When every clip already has this automation, no picker is shown.
        if(addableIndices.size() > 0)
        {
            String title = "Select Pattern";
            String[] items = new String[addableIndices.size()];
            for(int i=0; i<addableIndices.size(); i++)
                items[i] = String.format("Pattern %d", addableIndices.get(i)+1);

            Bundle args = new Bundle();
            // The "what" key tags the request so that onItemSelected can tell which picker
            // answered.
            args.putString("what", "choosePattern");

            ItemPickerDialogFragment dlg = ItemPickerDialogFragment.newInstance(title, getTag(), items, args);
            dlg.show(getActivity().getFragmentManager(), "dlgChooseTrackType");
        }
    }
    @Override
    public void onItemSelected(int index, String item, Bundle args)
    {
        String what = args.getString("what");

        if(what.equals("choosePattern"))
        {
            // index is a picker position, translated through addableIndices to a clip index.
            if((index >= 0) && (index < addableIndices.size())) {
                int patternIndex = addableIndices.get(index);
                addAutomationAt(patternIndex);
            }

            return;
        }
    }

    private void addAutomationAt(int patternIndex)
    {
        Pattern pattern = model.getPattern(trackIndex);
        if(pattern == null)
            return;
        if((patternIndex < 0) || (patternIndex >= pattern.clips.size()))
            return;

        Event clip = pattern.clips.get(patternIndex);
        if(clip == null)
            return;

        AutomationRef ref = clip.findParam(destId, paramId);
        if(ref != null) // 이미 존재한다.
            return;

        // The source track is found by using the clip's type as the channel and its value as the
        // slot, the same lookup ViewCombCells uses for previews.
        Channel chSrc = AudioEngine.getInstance().config.getChannel(clip.type);
        Track trackSrc = chSrc.getSlot(clip.value);

        Channel chSet = AudioEngine.getInstance().config.getChannel(207);
        // The new slot gets the source track's event length, so the automation and its source
        // cover the same span.
        Notifier srcSet = chSet.createInFreeSlot(trackSrc.events.getLength());

        // The reference records the new slot's channel and index plus the destination and
        // parameter, which findParam later matches on.
        AutomationRef automationRef = new AutomationRef(207, srcSet.getIndex(), destId, paramId, destName, paramName);
        clip.params.add(automationRef);

        int[] trackAndIndex = new int[] { trackIndex, patternIndex };
        // The argument is {trackIndex, patternIndex}. onEvent in this fragment reloads the list
        // when it receives this action.
        model.notifyListeners(901, trackAndIndex, null);

        model.requestRefresh();
    }

    /**
     * PatternListAdapter calls this with a list position, which is translated through
     * visibleIndices. It removes this automation from the matching clip.
     */
    @Override
    public void onPatternSelected(int index)
    {
        if((index < 0) || (index >= visibleIndices.size()))
            return;

        Pattern pattern = model.getPattern(trackIndex);
        if(pattern == null)
            return;

        int patternIndex = visibleIndices.get(index);
        if((patternIndex < 0) || (patternIndex >= pattern.clips.size()))
            return;

        Event clip = pattern.clips.get(patternIndex);
        if (clip == null)
            return;

        int[] trackAndIndex = new int[]{trackIndex, patternIndex};
        AutomationRef ref = clip.removeParam(destId, paramId);
        if (ref != null) {
            // Removes the slot the reference pointed to, so the automation data goes together with
            // the reference.
            model.getEngine().getChannel(ref.setId).removeSlot(ref.patternId);
            model.notifyListeners(903, trackAndIndex, null);
            model.requestRefresh();
        }
    }

    @Override
    public void onEvent(Notifier source, int action, Object argument)
    {
        // Events from any other notifier are ignored.
        if(source != model)
            return;

        // 901: automation clip added, 903: automation clip removed
        if( (action == 901) ||
            (action == 903))
        {
            reloadAdapter();
        }
    }

    public void openNewAppScreen(int messageResId)
    {
        Intent intent = new Intent(getActivity(), ActivityNewApp.class);
        startActivity(intent);
    }

    /**
     * Counts automation references over every clip of every pattern, not only those of the current
     * track.
     */
    public int countAutomations()
    {
        int count = 0;
        Iterator<Pattern> iter = model.getPatterns().iterator();
        while(iter.hasNext())
        {
            Pattern pattern = iter.next();
            Iterator<Event> iter2 = pattern.clips.iterator();
            while(iter2.hasNext())
            {
                Event clip = iter2.next();
                count += clip.params.size();
            }
        }
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if((position < 0) || (position >= visibleIndices.size()))
            return;

        // position is a list row, and index is the matching clip index.
        int index = visibleIndices.get(position);
        Pattern pattern = model.getPattern(trackIndex);
        if(pattern == null)
            return;

        Event clip = pattern.clips.get(index);
        if(clip == null)
            return;

        AutomationRef ref = clip.findParam(destId, paramId);
        if(ref != null)
        {
            Intent intent = new Intent(getActivity(), ActivityAutomationEditor.class);
            Bundle args = new Bundle();
            args.putInt("set_id", ref.setId);
            args.putInt("pattern_id", ref.patternId);
            args.putInt("param_id", ref.paramId);
            // dest_id here carries the pattern's id rather than the destId this fragment was
            // opened with.
            args.putInt("dest_id", pattern.id);
            intent.putExtras(args);

            startActivity(intent);
        }
    }
}
