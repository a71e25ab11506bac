/*
 * Builds a table of 26 labels numbered from 1 by default, so labels[0] is "param  1", with indices
 * 6, 7, 9 and 19 given specific names.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

public class ParamLabels {

    private static String[] createLabels() {
        String[] outArray = new String[26];
        for (int i = 0; i < outArray.length;) {
            outArray[i] = String.format("param %2d", ++i);
        }

        outArray[6] = "Freq";
        outArray[7] = "Reso";
        outArray[9] = "Filt LFO";
        outArray[19] = "LFO Freq";

        return outArray;
    }

    public static final String[] labels = createLabels();

}
