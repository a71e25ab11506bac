/*
 * Describes one sample with its category, name, path and source, plus an enabled flag, a volume,
 * and key and tag names. When the shorter constructors are used, these last four default to false,
 * 0.0 and "-" for both names. All fields are final, so an entry never changes once built.
 */
package app.library;

public class SampleEntry {

    public final String category;
    public final String name;
    public final String path;
    public final String source;

    public final boolean enabled;
    public final float volume;
    public final String keyName;
    public final String tagName;

    /**
     * The folder and asset scans in SampleLibrary use this form, passing "u" as both category and
     * source.
     */
    public SampleEntry (String category,String name, String path, String source) {
        this.category = category;
        this.name = name;
        this.path = path;
        this.source = source;

        enabled = false;
        volume = 0.0f;
        keyName = "-";
        tagName = "-";
    }

    public SampleEntry (String category,String name, String path, String source,
                        boolean enabled, float volume) {

        this.category = category;
        this.name = name;
        this.path = path;
        this.source = source;

        this.enabled = enabled;
        this.volume = volume;
        keyName = "-";
        tagName = "-";
    }

    /**
     * SampleLibrary's text-file loader uses this form with all eight comma-separated fields, in
     * this order.
     */
    public SampleEntry (String category,String name, String path, String source,
                        boolean enabled, float volume, String key, String tag) {

        this.category = category;
        this.name = name;
        this.path = path;
        this.source = source;

        this.enabled = enabled;
        this.volume = volume;
        keyName = key;
        tagName = tag;
    }
}
