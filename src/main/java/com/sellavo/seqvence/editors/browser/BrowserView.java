/*
 * Shows a BrowserEngine's current listing in a single-choice ListView with a location label and
 * Home and Up buttons. The engine calls onListChanged after each reload, which relabels the
 * location and installs a fresh BrowserAdapter. Row clicks navigate into folders through the
 * engine and then notify the BrowserListener, and each row's load button is routed back here and
 * on to onLoadRequested. The location is kept both in the view's saved instance state and, with
 * the scroll position, in SharedPreferences. setEngine must run before any click, list change, or
 * state save or restore, because each of these reads engine.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserView extends FrameLayout implements AdapterView.OnItemClickListener, BrowserEngine.EngineListener, View.OnClickListener {

    private static final String[] ENGINE_KEYS = new String[]{
            "engine_location0",
            "engine_location1",
            "engine_location2"
    };

    private BrowserEngine engine;

    BrowserAdapter adapter;
    private TextView locationText;
    private ListView listView;

    private int savedPosition = 0;
    private BrowserListener listener;

    private Map<String, String> locationLabels = new HashMap<>();
    Map<String, Parcelable> savedStates = new HashMap<>();

    public boolean isLoadable(int position) {
        return engine.isFileEntry(position);
    }

    /**
     * Returns AdapterView.INVALID_POSITION when no row is checked.
     */
    public int getCheckedItemPos() {
        return listView.getCheckedItemPosition();
    }

    /**
     * Replaces the home and samples locations with readable labels and the asset prefix with
     * "Internal". The label also serves as the key into savedStates. A new adapter is created on
     * each change instead of refreshing the old one.
     */
    @Override
    public void onListChanged() {
        final String location = engine.getCurrentLocation();
        String displayString = location;

        if (displayString.equals("files98b4f18b1a3e")) {
            displayString = "Home";
        } else if (displayString.equals("filesaa5a05c8c883")) {
            displayString = "My Samples";
        } else if (displayString.contains("files7cffee04b571")) {
            displayString = displayString.replace("files7cffee04b571", "Internal");
        }

        locationText.setText(displayString);

        adapter = new BrowserAdapter(getContext(), engine, BrowserView.this);
        listView.setAdapter(adapter);

        // A restored list state may carry a checked row, so clearChoices drops it to keep a
        // selection from crossing into the new listing.
        Parcelable saved = savedStates.get(displayString);
        if (saved != null) {
            listView.onRestoreInstanceState(saved);
            listView.clearChoices();
        }
    }

    /**
     * Shared by all three constructors, so every BrowserView has its child views and listeners set
     * before use.
     */
    private void init(Context context) {
        // inflate the xml layout data
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_browser, this);

        // find the views
        locationText = (TextView) findViewById(R.id.textCurrentLocation);
        listView = (ListView) findViewById(R.id.listBrowser);

        // set the view in single selection state
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // set a click listener
        listView.setOnItemClickListener(this);

        // Both buttons use this view as listener, and onClick tells them apart by id. Either
        // button may be absent from the layout.
        View navHome = findViewById(R.id.btnUp);
        if (navHome != null) {
            navHome.setOnClickListener(this);
        }

        View navUp = findViewById(R.id.btnHome);
        if (navUp != null) {
            navUp.setOnClickListener(this);
        }


    }

    /**
     * btnLoad clicks come from rows, because BrowserAdapter sets this view as each row's
     * load-button listener. getPositionForView maps the clicked button back to its row.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHome) {
            engine.goHome();
        }

        if (v.getId() == R.id.btnUp) {
            engine.goUp();
        }

        if (v.getId() == R.id.btnLoad) {

            int pos = listView.getPositionForView(v);
            if (pos != AdapterView.INVALID_POSITION) {
                if (listener != null) listener.onLoadRequested(pos);
            }
        }
    }

    /**
     * onItemOpened fires for every valid row, file rows included, after any navigation has
     * reloaded the engine.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView) {
            if (position != AdapterView.INVALID_POSITION) {
                if (engine.isNavigable(position)) {
                    engine.openEntry(position);
                }
                if (listener != null) listener.onItemOpened();
            }
        }
    }

    /**
     * Mirrors onSaveInstanceState by unwrapping the Bundle and restoring the superclass part. It
     * then moves the engine to the saved location and reloads it.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            Parcelable superState = bundle.getParcelable("super_state");
            super.onRestoreInstanceState(superState);

            String location = bundle.getString("engine_location");
            engine.setCurrentLocation(location);
            engine.reload();

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Wraps the superclass state and the engine location under the keys onRestoreInstanceState
     * reads back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_state",superState);
        bundle.putString("engine_location",engine.getCurrentLocation());
        return bundle;
    }

    /**
     * Registers this view as the engine's only listener, replacing any earlier one.
     */
    public void setEngine(BrowserEngine engine) {
        this.engine = engine;
        this.engine.setListener(this);
    }

    public void setListener(BrowserListener listener) {
        this.listener = listener;
    }

    public interface BrowserListener {
        void onItemOpened();
        void onLoadRequested(int position);
    }

    public BrowserView(Context context) {
        super(context);
        init(context);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Always fills selectedIndex with the location type (-1, 1 or 2). INVALID_POSITION gives no
     * selection and an empty path; any other position must hold a file entry (type 1).
     */
    public BrowserSelection describeItem(int position) {
        BrowserSelection selection = new BrowserSelection();
        selection.selectedIndex = engine.getLocationType();

        if (AdapterView.INVALID_POSITION != position) {
            BrowserEntry entry = engine.getEntry(position);
            Preconditions.check(entry.getType() == 1);
            selection.selected = true;
            selection.path = entry.getPath();
        } else {
            selection.selected = false;
            selection.path = "";
        }

        return selection;
    }

    /**
     * Reloads even when no location was saved, so the engine's current location is listed either
     * way. A saved position of 0 means the top and is not scrolled to.
     */
    public void restoreState(SharedPreferences preferences) {
        String location = preferences.getString("engine_location", null);
        if (location != null) {
            engine.setCurrentLocation(location);
        }

        engine.reload();

        savedPosition = preferences.getInt("listPosition", 0);
        if (savedPosition != 0) {
            listView.smoothScrollToPositionFromTop(savedPosition, 0, 0);
            listView.setSelection(savedPosition);
        }
    }

    /**
     * Stores the first visible row, not the checked one. commit writes the values synchronously.
     */
    public void saveState(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("engine_location", engine.getCurrentLocation());
        editor.putInt("listPosition", listView.getFirstVisiblePosition());
        editor.commit();
    }
}
