/*
 * Keeps the entry list for one browsing location and rebuilds it on each reload from one of four
 * sources: the home list, the samples list, an app asset folder, or a file-system directory.
 * Navigation methods only change currentLocation; reload dispatches on it and, once a listing is
 * built, notifies the single EngineListener. Position queries all index into that same list, so
 * positions are valid only until the next reload. Settings such as rootPath, maxDepth, extensions
 * and ignoredName are read during each reload, so changes take effect on the next one.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.util.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that handles disk reading and browsing logic.
 * Entry types: 1 is a file, 3 is the ".." entry, 2 and 4 can be opened for browsing.
 */

public abstract class BrowserEngine {

    public interface EngineListener {
        void onListChanged();

    }

    /**
     * These are compared case-insensitively, and an empty list lets every name match.
     */
    private List<String> extensions;

    private String rootPath;
    /**
     * Asset folders fewer than maxDepth levels below rootPath list their children as folders;
     * deeper ones list matching files.
     */
    private int maxDepth;
    private Context context;

    /**
     * Fallback icons keyed by entry type, used when an entry's own icon is -1.
     */
    private SparseArray<Integer> typeIcons;
    private EngineListener listener;

    // current list
    private List<BrowserEntry> entries = new ArrayList<>(100);

    // current location
    private String currentLocation;

    /**
     * Fixed lists shown at the home and samples locations. findRootOf also checks their paths, so
     * ".." from one of them leads back to its list.
     */
    private List<BrowserEntry> homeEntries = new ArrayList<>();
    private List<BrowserEntry> sampleEntries = new ArrayList<>();
    /**
     * A directory that has a direct child with exactly this name is not listed as a folder.
     */
    private String ignoredName;
    /**
     * When set, file entries are displayed without their extension.
     */
    private boolean translateNames = false;

    protected BrowserEngine(Context context) {
        extensions = new ArrayList<>();
        this.context = context;
        // Starts at the home location, and nothing is listed until the first reload.
        this.currentLocation = "files98b4f18b1a3e";
    }

    public void setTranslateNames(boolean translateNames) {
        this.translateNames = translateNames;
    }

    public void setHomeEntries(List<BrowserEntry> homeEntries) {
        this.homeEntries = homeEntries;
    }

    public void setSampleEntries(List<BrowserEntry> sampleEntries) {
        this.sampleEntries = sampleEntries;
    }

    /**
     * Lists the sample entries after a ".." entry at position 0 that leads back to home.
     */
    private void loadSamples() {
        entries.clear();
        entries.addAll(sampleEntries);
        entries.add(0, new BrowserEntry("[..]", "files98b4f18b1a3e", 3));

        if (listener != null) listener.onListChanged();
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setIgnoredName(String name) {
        this.ignoredName = name;
    }

    public int getCount() {
        return entries.size();
    }

    /**
     * Home gets no ".." entry, so goUp does nothing there unless a home entry itself has type 3.
     */
    private void loadHome() {
        entries.clear();
        entries.addAll(homeEntries);

        if (listener != null) listener.onListChanged();
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    /**
     * Only navigable types change the location. For a file entry the current location is still
     * reloaded and the listener notified.
     */
    public void openEntry(int position) {
        BrowserEntry entry = entries.get(position);

        if (entry.getType() == 3
                || entry.getType() == 2
                || entry.getType() == 4) {

            currentLocation = entry.getPath();
        }

        reload();
    }

    public void goHome() {
        if (currentLocation != "files98b4f18b1a3e") {
            currentLocation = "files98b4f18b1a3e";
            reload();
        }
    }

    public void goUp() {

        BrowserEntry labelEntry = null;

        // Uses the first ".." entry in the list. Each listing except home inserts it at position
        // 0.
        for (BrowserEntry entry : entries) {
            if (entry.getType() == 3) {
                labelEntry = entry;
                break;
            }
        }

        if (labelEntry != null) {
            currentLocation = labelEntry.getPath();
            reload();
        }
    }

    public void setCurrentLocation(String location) {
        this.currentLocation = location;
    }

    /**
     * Accepts the same types openEntry navigates into, so a click that passes this check changes
     * the location.
     */
    public boolean isNavigable(int position) {
        BrowserEntry entry = entries.get(position);
        return entry.getType() == 3 ||
                entry.getType() == 2 ||
                entry.getType() == 4;
    }


    public boolean isFileEntry(int position) {
        BrowserEntry entry = entries.get(position);
        return entry.getType() == 1;
    }

    /**
     * Cuts at the last '/', so "a/b/c" gives "a/b".
     */
    private static String parentPath(String path) {
        int last = path.lastIndexOf('/');
        return path.substring(0, last);
    }

    /**
     * Counts '/' characters in child after the parent prefix. For example, parent "a/b" and child
     * "a/b/c/d" give 2, and a child equal to the parent gives 0. The child is required to start
     * with the parent.
     */
    private static int depthBelow(String parent, String child) {
        Preconditions.check(child.indexOf(parent) == 0);
        int depth = 0;
        int start = parent.length();
        int end = child.length();

        for (int index = start; index < end; index++) {
            if (child.charAt(index) == '/') depth++;
        }

        return depth;
    }


    /**
     * Lists an asset folder. Above maxDepth, every child becomes a folder entry with no extension
     * check; at or below it, only names passing matchesExtension become file entries. For example,
     * with rootPath "r" and maxDepth 1, "r" has depth 0 and lists folders, while "r/x" has depth 1
     * and lists files. Returns without change while rootPath is null.
     */
    private void loadAssetFiles(String path) {
        if (rootPath == null) {
            return;
        }

        try {

            int depth = depthBelow(rootPath, path);
            String[] assets = context.getAssets().list(path);
            // The list is cleared only after listing succeeds, so an IOException keeps the
            // previous entries and skips the listener.
            entries.clear();

            for (int i = 0; i < assets.length; i++) {
                if (depth >= 0 && depth < maxDepth) {
                    String currentPath = path + "/" + assets[i];
                    entries.add(new BrowserEntry(assets[i], currentPath, 2));
                } else {

                    if (matchesExtension(assets[i])) {
                        String currentPath = path + "/" + assets[i];
                        entries.add(new BrowserEntry(assets[i], currentPath, 1));
                    }
                }
            }

            // put the ".." entry on position 0
            String rootPath = findRootOf(path);
            // A path equal to a home or sample entry gets ".." back to that list, and any other
            // path gets its text parent.
            if (rootPath != null) {
                entries.add(0, new BrowserEntry("[..]", rootPath, 3));
            } else {
                String parentPath = parentPath(path);
                entries.add(0, new BrowserEntry("[..]", parentPath, 3));
            }

            if (listener != null) listener.onListChanged();

        } catch (IOException e) {
            Log.e("BrowserEngine1", "fillFiles: " + e.getMessage());
        }
    }

    /**
     * Lists a disk directory with folders first, then matching files, each group sorted by
     * BrowserEntry's own ordering. ".." is inserted at 0 after sorting, so it stays on top.
     */
    private void loadFiles(String parentDirectory) {
        File dir = new File(parentDirectory);
        File[] files = dir.listFiles();

        entries.clear();
        List<BrowserEntry> temp = new ArrayList<>(100);

        // When listFiles returns null, for a missing or unreadable directory, the list holds only
        // the ".." entry.
        if (files != null) {
            // An exception while classifying ends the scan, and entries gathered so far are kept.
            try {
                // collect the directories first, matching files separately
                for (int i = 0; i < files.length; i++) {
                    boolean ignored = isIgnored(files[i]);

                    // A directory that isIgnored takes the else branch and is listed as a file
                    // entry when its name passes matchesExtension.
                    if (files[i].isDirectory() && !ignored) {
                        entries.add(new BrowserEntry(files[i].getName(), files[i].getAbsolutePath(), 2));

                    } else {
                        if (matchesExtension(files[i].getName())) {
                            temp.add(new BrowserEntry(files[i].getName(), files[i].getAbsolutePath(), 1));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // and then the files
        Collections.sort(entries);
        Collections.sort(temp);
        entries.addAll(temp);

        // add a ".." entry to move one level upwards
        String rootPath = findRootOf(parentDirectory);
        if (rootPath != null) {
            entries.add(0, new BrowserEntry("[..]", rootPath, 3));
        } else {
            // getParent works on the path text, so the ".." target is the given path minus its
            // last part.
            entries.add(0, new BrowserEntry("[..]", dir.getParent(), 3));
        }

        if (listener != null) listener.onListChanged();
    }

    /**
     * Returns the home location when path equals a home entry's path, otherwise the samples
     * location when it equals a sample entry's path, otherwise null. Home entries are checked
     * first if a path appears in both lists.
     */
    private String findRootOf(String path) {
        String root = null;
        // look for a home entry first
        for (BrowserEntry entry : homeEntries) {
            if (entry.getPath().equals(path)) {
                root = "files98b4f18b1a3e";
                break;
            }
        }

        // then look for a sample entry
        if (root == null) {
            for (BrowserEntry entry : sampleEntries) {
                if (entry.getPath().equals(path)) {
                    root = "filesaa5a05c8c883";
                    break;
                }
            }
        }

        return root;
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    /**
     * The two fixed locations are tested before the asset prefix, and any other value is treated
     * as a disk path.
     */
    public void reload() {
        if (currentLocation.equals("files98b4f18b1a3e")) {
            loadHome();
        } else if (currentLocation.equals("filesaa5a05c8c883")) {
            loadSamples();
        } else if (currentLocation.indexOf("files7cffee04b571") == 0) {
            loadAssetFiles(currentLocation);
        } else {
            loadFiles(currentLocation);
        }
    }

    static boolean extensionEquals(String file, String extension) {
        return getExtension(file).equalsIgnoreCase(extension);
    }

    /**
     * For example, with extensions ["wav"], "Kick.WAV" matches and "kick.mp3" does not.
     */
    public boolean matchesExtension(String fileName) {
        if (extensions.isEmpty()) {
            return true;
        }

        for (int i = 0; i < extensions.size(); i++) {
            String extension = extensions.get(i);

            if (extensionEquals(fileName, extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the text after the last '.', or "" when there is no dot or the only dot is the first
     * character. For example, "a.b.wav" gives "wav", while ".hidden" and "noext" give "".
     */
    public static String getExtension(String fileName) {
        int pos = fileName.lastIndexOf('.');
        return pos > 0 ? fileName.substring(pos + 1) : "";
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the entry's own icon, otherwise the typeIcons value for its type, otherwise null. It
     * is also null when typeIcons has no mapping for that type.
     */
    public Integer getIcon(int position) {
        BrowserEntry entry = entries.get(position);

        if (entry != null) {
            if (entry.getIcon() != -1) return entry.getIcon();
            if (typeIcons != null) return typeIcons.get(entry.getType());
        }

        return null;
    }

    public String getDisplayText(int position) {
        String text;

        if (translateNames) {
            BrowserEntry entry = entries.get(position);
            // Only file entries lose their extension; folders and ".." keep their full name.
            text = entry.getType() == 1 ?
                    FileUtils.stripExtension(entry.getName()) : entry.getName();
        } else {
            text = entries.get(position).getName();
        }

        return text;
    }

    /**
     * Copies the given names into the engine's own list, so later changes to the caller's list
     * have no effect.
     */
    public void setExtensions(List<String> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
    }

    /**
     * Unlike the other position queries, returns null for an out-of-range position.
     */
    public BrowserEntry getEntry(int position) {
        return position >= 0 && position < entries.size() ?
                entries.get(position) : null;
    }

    /**
     * Returns -1 for home and samples, 2 for asset locations and 1 for disk paths.
     * BrowserView.describeItem stores the value as selectedIndex.
     */
    public int getLocationType() {
        if (currentLocation.equals("files98b4f18b1a3e") ||
                currentLocation.equals("filesaa5a05c8c883")) return -1;

        return currentLocation.indexOf("files7cffee04b571") == 0 ?
                2 : 1;
    }

    public void setTypeIcons(SparseArray<Integer> icons) {
        this.typeIcons = icons;
    }

    /**
     * True only when ignoredName is non-empty, the file is a readable directory, and one of its
     * direct children has exactly that name.
     */
    boolean isIgnored(File dir) {
        if (ignoredName == null) return false;
        if (ignoredName.isEmpty()) return false;
        if (!dir.isDirectory()) return false;

        String[] children = dir.list();
        if (children == null) return false;

        for (String filename : children) {
            if (filename.equals(ignoredName)) return true;
        }

        return false;
    }

}
