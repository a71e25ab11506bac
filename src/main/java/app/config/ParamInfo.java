package app.config;

/**
 * A track's name record: its base name, whether the user defined a name, the current name and its
 * colour index and variant.
 */
public class ParamInfo {
    public final String name;
    public boolean defined;
    public String currentName;
    public int colorIndex;
    public int colorVariant;

    public ParamInfo(String name, boolean defined, String currentName, int colorIndex, int colorVariant) {
        this.name = name;
        this.defined = defined;
        this.currentName = currentName;
        this.colorIndex = colorIndex;
        this.colorVariant = colorVariant;
    }
}
