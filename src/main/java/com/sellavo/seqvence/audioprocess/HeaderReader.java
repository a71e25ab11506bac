/*
 * Returns the little-endian int that follows an 8-byte tag at the start of data, the place where
 * SongFile writes its info value.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderReader {

    public static int readHeaderValue(byte[] data) {
        ByteBuffer headerBuffer = ByteBuffer.wrap(data);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[8];
        headerBuffer.get(tag);
        return headerBuffer.getInt();
    }
}
