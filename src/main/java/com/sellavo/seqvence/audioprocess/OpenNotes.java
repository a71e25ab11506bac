/*
 * Decodes a list of int note values, preceded by its count, replacing the notes from any earlier
 * read.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OpenNotes {
    public List<Integer> notes = new ArrayList<>();

    public void read(ByteBuffer bb) {
        notes.clear();
        int size = bb.getInt();
        for (int i=0; i<size; i++) {
            int j = bb.getInt();
            notes.add(j);
        }
    }
}
