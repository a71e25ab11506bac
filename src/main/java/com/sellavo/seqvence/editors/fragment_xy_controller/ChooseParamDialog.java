/*
 * Shows a bottom sheet where the user picks the destination and parameter for one axis of an XY
 * controller. Tabs are built from the engine's track list in onActivityCreated, and each tab
 * selection rebuilds the item list for that track through populateItems. A tap on an item's button
 * passes the item's destination value, its parameter index and the dialog's own argument bundle to
 * the ChooseListener found from those arguments, then dismisses. Destinations use the numbering
 * that XYControllerFragment.describeTarget decodes.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.EngineState;
import app.config.TimedItem;
import app.context.AudioEngine;
import app.ui.combinator.PresetAdapter;
import app.ui.dialog.FragmentLookup;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseParamDialog extends BottomSheetDialogFragment implements TabLayout.OnTabSelectedListener, PresetAdapter.SelectionListener {

    private RecyclerView presetList;
    private RecyclerView.LayoutManager layoutManager;
    
    private TabLayout tabs;
    private int selectedTab = 0;

    public interface ChooseListener {
        /**
         * The caller's argument bundle comes back unchanged, so anything the caller put in it,
         * such as axis and view id, is available here.
         */
        void onParamChosen(Bundle info, int dest, int param);
    }

    /**
     * One row: value is the destination id reported to the listener, index the parameter id within
     * that destination.
     */
    private static class ParamItem {
        final String label;
        final int value;
        final int index;

        public ParamItem(String lab, int val, int ndx) {
            this.label = lab; this.value = val; this.index = ndx;
        }
    }

    /**
     * Track ids in tab order, so tab position i selects track bankIndices.get(i).
     */
    private List<Integer> bankIndices;

    private ChooseListener callback;

    private List<ParamItem> items = new ArrayList<>();

    /**
     * Writes into the caller's bundle, which must not be null; the listener's fragment name is
     * stored only when callback is non-null.
     */
    public static ChooseParamDialog newInstance(String title, String callback, Bundle b) {
        if (callback != null) {
            b.putString("fragmentName", callback);
        }
        b.putString("title", title);
        ChooseParamDialog dialog = new ChooseParamDialog();
        dialog.setArguments(b);
        return dialog;
    }

    /**
     * A missing track, a type other than 3 or 5, or a tab past bankIndices leaves the list empty,
     * but an adapter is still set.
     */
    private void populateItems() {
        items.clear();

        if (selectedTab < bankIndices.size()) {
            EngineState sConf = AudioEngine.getInstance().config.getEvents();
            TimedItem mdConf = sConf.findTrackById(bankIndices.get(selectedTab));
            if (mdConf != null) {
                if (mdConf.getType() == 3) {
                    int bank = mdConf.getId();
                    // Example: track id 4 maps to slot 48, which encodeParam turns into 5900.
                    int instId = encodeParam(toSlot(bank));

                    items.add(new ParamItem(ParamLabels.labels[6],  bank, 6));
                    items.add(new ParamItem(ParamLabels.labels[7],  bank, 7));
                    items.add(new ParamItem(ParamLabels.labels[9],  bank, 9));
                    items.add(new ParamItem(ParamLabels.labels[19], bank, 19));

                    items.add(new ParamItem(SendNames.names[0], instId, 0));
                    items.add(new ParamItem(SendNames.names[1], instId, 1));
                    items.add(new ParamItem(SendNames.names[2], instId, 2));
                    items.add(new ParamItem(SendNames.names[3], instId, 3));

                } else if (mdConf.getType() == 5) {
                    int bankId = mdConf.getId();
                    // Destination 1000 with parameter bankId + 1, so bank 2 becomes parameter 3;
                    // describeTarget subtracts one to find the track.
                    items.add(new ParamItem("Group Volume", 1000, bankId + 1));

                    List<Integer> slots = new ArrayList<>(12);
                    fillSlots(bankId, slots);
                    for (int i = 0; i < slots.size(); ++i) {
                        int ndx = slots.get(i);
                        // Example: bank 2 fills slots 24 to 35; slot 24 encodes to 3500 and is
                        // labelled Chan 1.
                        int instId = encodeParam(ndx);
                        String prefix = String.format("Chan %d ", i + 1);
                        items.add(new ParamItem(prefix + SendNames.names[0], instId, 0));
                        items.add(new ParamItem(prefix + SendNames.names[1], instId, 1));
                        items.add(new ParamItem(prefix + SendNames.names[2], instId, 2));
                        items.add(new ParamItem(prefix + SendNames.names[3], instId, 3));
                    }
                }
            }
        }

        // Labels follow the order of items, so an adapter row index is also the index into items
        // used by onLoadRequested.
        List<String> lst = new ArrayList<>();
        for (ParamItem item : items) {
            lst.add(item.label);
        }

        PresetAdapter adapter = new PresetAdapter(lst,
                getString(R.string.btn_set),
                true, this);
        presetList.setAdapter(adapter);
    }

    private void loadTabs() {
        bankIndices = new ArrayList<>();
        tabs.removeAllTabs();
        EngineState sConf = AudioEngine.getInstance().config.getEvents();
        for (TimedItem mdc : sConf.getTracks()) {
            // Each id is added before its tab, keeping bankIndices aligned with tab positions.
            bankIndices.add(mdc.getId());
            String title = sConf.getModuleName(mdc.getId());
            TabLayout.Tab tab = tabs.newTab();
            tab.setText(title);
            tabs.addTab(tab);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
        populateItems();
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        loadTabs();
        populateItems();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.dialog_tabs_and_recycler, container, false);

        tabs = (TabLayout) view.findViewById(R.id.tabLayout);
        // The listener is registered before loadTabs adds tabs, so selection changes during
        // loading also reach populateItems.
        tabs.addOnTabSelectedListener(this);
        selectedTab = 0;

        presetList = (RecyclerView)view.findViewById(R.id.recyclerPresets);
        presetList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        presetList.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads may run; once a listener is found the null check stops a second
        // lookup.
        if (callback == null) {
            callback = (ChooseListener)FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            callback = (ChooseListener)FragmentLookup.findFragment(getActivity(), getArguments());
        }
    }

    // Mixer channel destinations start at 1100, 100 apart.
    public static int encodeParam(int index) {
        // Example: index 0 gives 1100 and index 47 gives 5800; describeTarget recovers the index
        // as (dest - 1100) / 100.
        return index * 100 + 1100;
    }

    /**
     * Places track ids of 4 or more after the 48 channels of banks 0 to 3: 4 becomes 48, 5 becomes
     * 49.
     */
    public static int toSlot(int bankId) {
        Preconditions.check(bankId >= 4);
        return bankId + 48 - 4;
    }

    /**
     * Appends the 12 consecutive indices of bank 0 to 3 without clearing dest; bank 1 yields 12 to
     * 23.
     */
    public static void fillSlots(int bankId, List<Integer> dest) {
        Preconditions.check(bankId >= 0 && bankId < 4);
        for (int i = 0; i < 12; ++i) {
            dest.add(bankId * 12 + i);
        }
    }

    @Override
    public void onLoadRequested(int index) {
        // With no listener or an index past items, nothing is reported and the dialog stays open.
        if (callback != null) {
            if (index < items.size()) {
                callback.onParamChosen(getArguments(), items.get(index).value, items.get(index).index);
                dismiss();
            }
        }
    }

    @Override
    public void onSelectionChanged(int index) {
    }
}
