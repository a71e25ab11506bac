package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The string form shared with the native engine: an int byte length in the buffer's byte order,
 * then that many UTF-8 bytes. A length of -1 stands for null.
 */
public class StringCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String readString(ByteBuffer bb) {
        int len = bb.getInt();
        if (len < 0) {
            return null;
        }
        byte[] data = new byte[len];
        bb.get(data);
        return new String(data, UTF8);
    }

    public static void writeString(ByteBuffer bb, String s) {
        if (s == null) {
            bb.putInt(-1);
            return;
        }
        byte[] data = s.getBytes(UTF8);
        bb.putInt(data.length);
        bb.put(data);
    }
}
