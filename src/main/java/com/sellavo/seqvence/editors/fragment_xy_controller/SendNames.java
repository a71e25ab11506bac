/*
 * Holds four send names whose positions 0 to 3 serve as the parameter ids for mixer channel
 * destinations.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

public class SendNames {

    private static String[] createNames() {
        String[] outArray = new String[4];
        int ix = 0;
        outArray[ix++] = "Volume";
        outArray[ix++] = "Pan";
        outArray[ix++] = "Delay";
        outArray[ix] = "Reverb";

        return outArray;
    }

    public static final String[] names = createNames();

}
