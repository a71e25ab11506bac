package com.sellavo.seqvence.editors.browser;

/**
 * One row of a file browser. Types: 1 file, 2 folder, 3 the "[..]" entry, 4 a home location.
 * An icon of -1 means the engine picks the icon by type.
 */
public class BrowserEntry implements Comparable<BrowserEntry> {

    private final String name;
    private final String path;
    private final int type;
    private final int icon;

    public BrowserEntry(String name, String path, int type) {
        this(name, path, type, -1);
    }

    public BrowserEntry(String name, String path, int type, int icon) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    /**
     * The file name as shown to the user, extension included.
     */
    public String getTitle() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public int compareTo(BrowserEntry other) {
        return name.compareToIgnoreCase(other.name);
    }
}
