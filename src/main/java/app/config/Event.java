package app.config;

import java.util.ArrayList;

public class Event {
    public final int type; // тип запускаемого события
    public final int value; // параметр события
    public final ArrayList<AutomationRef> params = new ArrayList<>(); // параметры на ноту

    public Event(int type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Matches on both destId and paramId and returns the first hit, or null when none matches.
     */
    public AutomationRef findParam(int type, int slot) {
        AutomationRef param = null;
        for (int i = 0; i < params.size(); i++) {
            param = params.get(i);
            if (param.destId == type && param.paramId == slot) {
                return param;
            }
        }
        return null;
    }

    /**
     * Removes the found param and returns it, or returns null when absent.
     */
    public AutomationRef removeParam(int type, int slot) {
        AutomationRef p = findParam(type, slot);
        if (p != null) {
            params.remove(p);
        }
        return p;
    }

}
