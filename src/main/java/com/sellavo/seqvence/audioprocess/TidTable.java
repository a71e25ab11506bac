/*
 * Table of entries, each holding a type, an id and a long update time. It is decoded from a count
 * followed by 16-byte records and searched by id.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TidTable {
    public static class Tid {
        public int genType;
        public int genId;
        public long lastUpdateTime;

        @Override
        public String toString() {
            return "TID{" +
                    "genType=" + genType +
                    ", genId=" + genId +
                    ", lastUpdateTime=" + lastUpdateTime +
                    '}';
        }
    }

    public List<Tid> entries = new ArrayList<>();

    /**
     * Scans the list in order and returns the first match, or null when no entry has that id.
     */
    public Tid findByGenId(int genId) {
        for (Tid tid : entries) {
            if (tid.genId == genId) {
                return tid;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    /**
     * Each entry reads two ints and then a long, 16 bytes in that order; the list is cleared
     * first.
     */
    public void read(ByteBuffer bb) {
        int len = bb.getInt();
        entries.clear();
        for (int i=0; i<len; i++) {
            Tid tid = new Tid();
            tid.genType = bb.getInt();
            tid.genId = bb.getInt();
            tid.lastUpdateTime = bb.getLong();
            entries.add(tid);
        }
    }
}
