/*
 * Decodes a list of float parameter values, preceded by its count, after clearing the previous
 * values.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ParamList {
    public List<Float> values = new ArrayList<>();

    public void read(ByteBuffer bb) {
        values.clear();
        int size = bb.getInt();
        for (int i=0; i<size; i++) {
            float v = bb.getFloat();
            values.add(v);
        }
    }
}
