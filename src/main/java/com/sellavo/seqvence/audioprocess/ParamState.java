/*
 * Wraps one EventHeader and passes both writing and reading straight to it.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;

public class ParamState {
    public EventHeader settings = new EventHeader();

    public void write(ByteBuffer bb) {
        settings.writeTo(bb);
    }

    public void read(ByteBuffer bb) {
        settings.readFrom(bb);
    }
}
