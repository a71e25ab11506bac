/*
 * Lets the user browse for ogg and wav instrument files, starting from a bundled asset folder plus
 * device storage locations. The view is built in code in onCreateView, and the base class then
 * restores its state before this class requests read permission in onActivityCreated. Each item
 * opened in the browser invalidates the options menu, so onPrepareOptionsMenu can show the load
 * action only while the checked item is selected. Choosing that action or a load request from the
 * browser finishes the host activity when the finishOnChoice argument is true.
 */
package app.ui.browser;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.editors.browser.BrowserEngine;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserFactory;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.BrowserView;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstrumentBrowserFragment extends BaseBrowserFragment {

    private AudioEngine ae;
    private int destId;

    @Override
    public void onItemOpened() {
        // Triggers onPrepareOptionsMenu, which recomputes the load action's state for the newly
        // checked item.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so the base class has restored browser state and onCreateView has
        // already built the view that the permission check reads.
        requestStoragePermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // getArguments() must be non-null; the fragment has to be created with an arguments
        // bundle.
        destId = getArguments().getInt("dest_id");

        ae = app.context.AudioEngine.getInstance().audioOutput;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_browser_instrument_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The BrowserView itself is returned as the fragment's root view, so getView() later
        // returns it.
        browser = new BrowserView(getActivity());
        browser.setListener(this);

        List<String> extensions = Arrays.asList("ogg", "wav");

        SparseArray<Integer> typeIcons = new SparseArray<>();
        typeIcons.put(1, R.drawable.ic_graphic_eq_white_24dp);
        typeIcons.put(2, R.drawable.ic_folder_open_white_24dp);
        typeIcons.put(3, R.drawable.ic_keyboard_arrow_up_white_24dp);
        typeIcons.put(4, R.drawable.ic_folder_open_white_24dp);

        List<BrowserEntry> homeEntries = new ArrayList<>();
        homeEntries.add(new BrowserEntry("Application assets", "files7cffee04b571/Samples/Instruments", 4));

        FileUtils.addStorageLocations(homeEntries);

        // The mixer board's pro flag is passed to the factory as insideIntegerMode together with
        // the constant 2.
        boolean insideIntegerMode = app.context.AudioEngine.getInstance().mixerBoard.isPro();
        BrowserEngine engine = BrowserFactory.createBrowser(getActivity(), 2, insideIntegerMode);

        engine.setHomeEntries(homeEntries);
        engine.setExtensions(extensions);
        engine.setRootPath("files7cffee04b571/Samples/Instruments");
        // Set to 1 here, where the sample browser passes 3.
        engine.setMaxDepth(1);
        engine.setTypeIcons(typeIcons);

        browser.setEngine(engine);

        return browser;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_load_browsed_file:
                finishIfRequested(browser.getCheckedItemPos());
                break;
        }
        // Every item is reported as handled, including ones this fragment does not recognise.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem loadOption = menu.findItem(R.id.action_load_browsed_file);
        BrowserSelection item = getBrowserItem(browser.getCheckedItemPos());

        // Visibility and enabled state always move together: both are true only when the checked
        // item is selected.
        if (item.selected) {
            loadOption.setVisible(true);
            loadOption.setEnabled(true);
        } else {
            loadOption.setVisible(false);
            loadOption.setEnabled(false);
        }
    }

    @Override
    public void onLoadRequested(int pos) {

        finishIfRequested(pos);
    }

    private void finishIfRequested(int pos) {

        // A missing key reads as false, so without the argument the activity stays open and
        // nothing else happens.
        boolean finishOnChoice = getArguments().getBoolean("finishOnChoice");
        if (finishOnChoice) {
            getActivity().finish();
        }
    }
}
