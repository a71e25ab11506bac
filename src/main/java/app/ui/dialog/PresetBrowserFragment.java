/*
 * Shows a bottom sheet of presets in tabs, each tab an asset or disk path whose entries form the
 * list below it. Root entries in "path&flag" form come from newInstance. After onCreateView builds
 * the views, onActivityCreated resolves the PresetListener and setupRoots scans the roots into
 * tabs, picks a tab from the "hint" argument and lists that tab's entries. Picking a tab relists,
 * and the list callbacks join tab path and entry name before calling the listener. Without pro,
 * only tabs under the default roots are added. A button toggles a stored preview preference and
 * its icon.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.context.AudioEngine;
import app.ui.combinator.PresetAdapter;
import app.ui.presets.PresetDefaults;
import app.util.Preconditions;
import co.seqvence.seqvence2.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PresetBrowserFragment extends BottomSheetDialogFragment implements
        TabLayout.OnTabSelectedListener, PresetAdapter.SelectionListener, View.OnClickListener {

    /**
     * Writes into the caller's Bundle and uses it as the arguments, so keys already in it, such as
     * "hint", "title", "showBtnPreview" and "closeOnLoad", reach the fragment unchanged.
     */
    public static PresetBrowserFragment newInstance(String fragmentName, ArrayList<String> rootDirPaths, Bundle args) {
        if (fragmentName != null)
            args.putString(FragmentLookup.KEY_FRAGMENT_NAME, fragmentName);

        args.putStringArrayList(KEY_ROOT_DIR_PATHS, rootDirPaths);

        PresetBrowserFragment instance = new PresetBrowserFragment();
        instance.setArguments(args);
        return instance;
    }

    private TabLayout tabLayout;
    private RecyclerView presetList;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * Entry names of the selected tab after filtering; adapter position i is index i here.
     */
    private List<String> presetNames = new ArrayList<>();
    /**
     * One path per tab, in tab order; null until scanRoots runs.
     */
    private List<String> presetPaths;
    /**
     * Index into presetPaths of the shown tab, or -1 when scanning found no tabs.
     */
    private int selectedTab = 0;

    private PresetListener listener;

    //No arg constructor
    public PresetBrowserFragment() {}

    //Args passed by newInstance()

    /** Each entry is a path, '&' and 0 to show the path itself as a tab,
     * or 1 to show each of its entries as a tab. */
    public static final String KEY_ROOT_DIR_PATHS = "rootDirs";

    /**
     * Roots whose contents are open without pro; they are matched by substring in isDefaultPath.
     */
    protected ArrayList<String> defaultRoots = new ArrayList<>();

    {
        defaultRoots.add("files7cffee04b571/Presets/v2/Drum Kits/Demo");
        defaultRoots.add("files7cffee04b571/Presets/v2/Synth Presets/Demo");
    }


    private void reloadPresets() {
        presetNames.clear();

        PresetAdapter adapter = null;

        // Out-of-range tabs, including -1 or no scan yet, fall through to an empty list.
        if (presetPaths != null && selectedTab >= 0 && selectedTab < presetPaths.size()) {

            String path = presetPaths.get(selectedTab);
            try {
                String[] names;
                // Paths with this prefix are listed through AssetManager; all other paths are read
                // as directories on disk.
                if (path.startsWith("files7cffee04b571")) {
                    if (!path.contains("test_")) {
                        //read from assets
                        names = getContext().getAssets().list(path);
                    } else {
                        // Asset paths containing "test_" use the fixed names from PresetDefaults
                        // instead of a listing.
                        names = fallbackNames();
                    }
                } else {
                    //read from file system
                    names = new File(path).list();
                }

                presetNames.clear();
                // Drops names containing "a517g.empty"; File.list returns null for a
                // non-directory, which leaves the list empty.
                if (names != null) for (int i = 0; names != null && i < names.length; i++)
                    if (!names[i].contains("a517g.empty")) presetNames.add(names[i]);

                boolean isPro = AudioEngine.getInstance().mixerBoard.isPro();
                boolean pathEnabled = isDefaultPath(path);
                // Non-pro users can still see entries listed under a non-default path, but the
                // adapter is told they cannot be selected.
                boolean canSelect = isPro || pathEnabled;

                adapter = new PresetAdapter(presetNames, getString(R.string.btn_load), canSelect, this);
            } catch (IOException e) {
                // On a listing failure the adapter stays null and the empty fallback below is
                // shown.
                e.printStackTrace();
            }
        }

        if (adapter != null)
            presetList.setAdapter(adapter);
        else {
            // An empty, non-selectable adapter replaces the previous one, so an old tab's entries
            // do not stay on screen.
            ArrayList<String> dummyList = new ArrayList<>();
            adapter = new PresetAdapter(dummyList, getString(R.string.btn_load), false, this);
            presetList.setAdapter(adapter);
        }
    }

    private String[] fallbackNames() {
        return PresetDefaults.DEFAULT_NAMES;
    }

    private boolean isDefaultPath(String presetPath) {
        for (String path : defaultRoots) {
            // Substring test: a path ending in "Synth Presets/Demo/Pad1" under the same prefix
            // matches the second default root, so anything below a default root counts.
            if (presetPath.contains(path)) {
                return true;
            }
        }
        return false;
    }

    private void selectTabFor(String hint) {
        //select the tab whose file name starts with the same four letters as the hint
        if (hint != null && presetPaths != null && hint.length() > 4) {
            // The hint needs at least five characters; the default "" hint leaves selectedTab
            // unchanged, and the first matching tab wins. Example: hint "Drum Machines" gives
            // "drum", which matches a tab path ending in "/Drum Kits".
            String lowerHint = hint.substring(0, 4).toLowerCase();
            for (int i = 0; i < presetPaths.size(); i++) {
                String path = presetPaths.get(i);
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                String lowerName = fileName.substring(0, 4).toLowerCase();
                if (lowerName.equals(lowerHint)) {
                    selectedTab = i;
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (listener == null)
            listener = FragmentLookup.findFragment(this.getActivity(), this.getArguments());

        ArrayList<String> rootDirPaths = getArguments().getStringArrayList(KEY_ROOT_DIR_PATHS);
        String hint = getArguments().getString("hint", "");

        // setupRoots needs tabLayout and presetList, which onCreateView created earlier in the
        // lifecycle.
        setupRoots(rootDirPaths, hint);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads and onActivityCreated try to resolve the listener; the null
        // guard keeps the first result.
        if (listener == null)
            listener = FragmentLookup.findFragment(this.getActivity(), this.getArguments());
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (listener == null)
            listener = FragmentLookup.findFragment(this.getActivity(), this.getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tabs_and_recycler, container, false);

        TextView title = (TextView) v.findViewById(R.id.textTitle);
        if (title != null) title.setText(getArguments().getString("title", ""));

        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(this);
        // Reset here so a recreated view starts on the first tab until setupRoots chooses one.
        selectedTab = 0;

        presetList = (RecyclerView) v.findViewById(R.id.recyclerPresets);
        presetList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this.getActivity());
        presetList.setLayoutManager(layoutManager);

        ImageButton btn = (ImageButton) v.findViewById(R.id.btnPreviewPreset);
        if (btn != null) {
            // The preview button is hidden unless "showBtnPreview" is true, but it keeps its click
            // handler either way.
            btn.setVisibility(getArguments().getBoolean("showBtnPreview", false) ?
                    View.VISIBLE : View.INVISIBLE);
            btn.setOnClickListener(this);
        }
        updatePreviewIcon(v);

        return v;
    }

    private void updatePreviewIcon(View v) {
        int resIcon;

        SharedPreferences sp = getContext().getSharedPreferences(
                getString(R.string.pref_name_preview_enabled), Context.MODE_PRIVATE);
        boolean previewEnabled = sp.getBoolean(getString(R.string.key_preview_enabled), false);

        if (previewEnabled)
            resIcon = R.drawable.ic_volume_up_white_24dp;
        else
            resIcon = R.drawable.ic_volume_off_text_tertiary_24dp;

        ImageButton btn = (ImageButton) v.findViewById(R.id.btnPreviewPreset);
        if (btn != null) btn.setImageResource(resIcon);
    }

    @Override
    public void onDestroy() {
        // Tells the listener the browser is closing before the fragment is torn down.
        if (listener != null)
            listener.onBrowserClose();
        super.onDestroy();
    }

    private void scanRoots(ArrayList<String> rootDirPaths) {
        presetPaths = new ArrayList<>();
        tabLayout.removeAllTabs();

        // With no roots, presetPaths stays empty but selectedTab is not set to -1; reloadPresets
        // still shows an empty list through its bounds check.
        if (rootDirPaths == null) return;
        if (rootDirPaths.isEmpty()) return;

        try {
            for (String s : rootDirPaths) {
                String path;
                int includeSubDirs;
                ArrayList<String> pathAndBool = new ArrayList<>();
                splitEntry(s, pathAndBool);
                // Flag 0 adds the path itself as one tab, and flag 1 adds one tab per child.
                // Example: "Presets/Kits&1" gives path "Presets/Kits" and flag 1.
                includeSubDirs = Integer.parseInt(pathAndBool.get(1));
                path = pathAndBool.get(0);

                boolean isPro = AudioEngine.getInstance().mixerBoard.isPro();

                if (includeSubDirs == 0) {

                    boolean isDefaultPath = isDefaultPath(path);

                    if (isPro || isDefaultPath) presetPaths.add(path);

                } else if (includeSubDirs == 1) {
                    // Every asset child is added, file or folder alike; on disk only non-directory
                    // children become tabs, keyed by absolute path.
                    if (path.startsWith("files7cffee04b571")) {

                        String[] childPaths = getContext().getAssets().list(path);
                        for (int i = 0; i < childPaths.length; i++) {
                            String filterPath = path + File.separator + childPaths[i];
                            boolean isDefaultPath = isDefaultPath(filterPath);

                            if (isPro || isDefaultPath) presetPaths.add(filterPath);
                        }
                    } else {
                        File targetDir = new File(path);

                        File[] children = targetDir.listFiles();
                        for (File child : children) {

                            if (!child.isDirectory()) {
                                boolean isDefaultPath = isDefaultPath(child.getAbsolutePath());
                                if (isPro || isDefaultPath) {
                                    presetPaths.add(child.getAbsolutePath());
                                }
                            }
                        }
                    }
                } else Preconditions.check(false);
            }
        } catch (Exception ex){
            // Any exception, such as an entry without '&' or a flag that is not a number, discards
            // every tab gathered so far, which then leads to selectedTab -1.
            presetPaths.clear();
            ex.printStackTrace();
        }

        if (!presetPaths.isEmpty()) {

            for (int i = 0; i < presetPaths.size(); i++) {
                String path = presetPaths.get(i);
                String fileName = path.substring(path.lastIndexOf('/')+1);

                // Every tab whose name contains "user_" is labelled "User".
                if (fileName.contains("user_")) fileName = "User";

                TabLayout.Tab newTab = tabLayout.newTab();
                newTab.setText(fileName);
                tabLayout.addTab(newTab);
            }
        } else {
            // Marks that no tab exists, so reloadPresets and the list callbacks reject every
            // index.
            selectedTab = -1;
        }
    }

    private void splitEntry(String s, ArrayList<String> pathAndBool) {
        int cutPos = s.indexOf('&');
        // Splits at the first '&': "a/b&1" gives "a/b" and "1". An entry without '&' makes
        // substring throw.
        pathAndBool.add(s.substring(0, cutPos));
        pathAndBool.add(s.substring(cutPos + 1));
    }

    private void setupRoots(ArrayList<String> rootDirPaths, String hint) {
        scanRoots(rootDirPaths);
        // Order matters: tabs must exist before the hint picks one, and the list is then built for
        // the chosen tab.
        selectTabFor(hint);
        reloadPresets();
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
        reloadPresets();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onLoadRequested(int listPosition) {
        if (listener == null) return;

        // Rejects selectedTab -1 and any position beyond the current name list.
        if (selectedTab >= 0 && selectedTab < presetPaths.size() &&
                listPosition >= 0 && listPosition < presetNames.size()) {

            String path = presetPaths.get(selectedTab);
            // Example: tab path ".../Demo" and entry "Kick 01" give ".../Demo/Kick 01" with the
            // platform separator.
            path += File.separator + presetNames.get(listPosition);

            boolean closeOnLoad = getArguments().getBoolean("closeOnLoad", false);

            if (listener != null)
                listener.onPresetLoad(path);

            // The sheet closes only after the listener has handled the load, and only when
            // "closeOnLoad" was set.
            if (closeOnLoad) dismiss();
        }
    }

    @Override
    public void onSelectionChanged(int listPosition) {
        if (listener == null) return;

        if (selectedTab >= 0 && selectedTab < presetPaths.size() &&
                listPosition >= 0 && listPosition < presetNames.size()) {

            String path = presetPaths.get(selectedTab);
            path += File.separator + presetNames.get(listPosition);

            // Builds the path the same way as onLoadRequested, but sends it as a preview and never
            // closes the sheet.
            if (listener != null)
                listener.onPresetPreview(path);
        }
    }

    public interface PresetListener {
        void onPresetLoad(String presetPath);
        void onPresetPreview(String presetPath);
        void onBrowserClose();
    }

    @Override
    public void onClick(View v) {
        SharedPreferences sp = getContext().getSharedPreferences(
                getString(R.string.pref_name_preview_enabled), Context.MODE_PRIVATE);
        boolean current = sp.getBoolean(getString(R.string.key_preview_enabled), false);
        boolean enabled = !current;
        // Flips the stored flag; the icon is then redrawn from the same preference.
        sp.edit().putBoolean(getString(R.string.key_preview_enabled), enabled).commit();
        updatePreviewIcon(this.getView());
    }
}
