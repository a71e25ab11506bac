package app.config;

/**
 * Automation of one parameter on a clip: the automation events sit in channel setId, slot
 * patternId, and drive parameter paramId of destination destId.
 */
public class AutomationRef {
    public final int setId;
    public final int patternId;
    public final int destId;
    public final int paramId;
    public final String destName;
    public final String paramName;

    public AutomationRef(int setId, int patternId, int destId, int paramId, String destName,
                         String paramName) {
        this.setId = setId;
        this.patternId = patternId;
        this.destId = destId;
        this.paramId = paramId;
        this.destName = destName;
        this.paramName = paramName;
    }
}
