package app.config;

/**
 * Plain holder. Only name is final, and min and max are not checked against each other.
 */
public class ParamInfo {
    public final String name;
    public boolean enabled;
    public String hint;
    public int min;
    public int max;

    public ParamInfo(String name, boolean enabled, String hint, int min, int max) {
        this.name = name;
        this.enabled = enabled;
        this.hint = hint;
        this.min = min;
        this.max = max;
    }
}
