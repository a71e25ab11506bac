/*
 * Converts between Java objects and the flat byte layout exchanged with the native processor.
 * writeEvents rewinds a buffer and writes a count followed by each event, and readMessages decodes
 * a count followed by type-tagged packets into a list.
 */
package com.sellavo.seqvence.audioprocess;

import app.event.EventBase;
import app.packet.LoaderResultPacket;
import app.packet.Packet;
import app.packet.ProcessorPacket;
import app.packet.SamplerChangedPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class EventCodec {

    public static void writeEvents(List<EventBase> events, ByteBuffer inputBuffer) {
        ((Buffer) inputBuffer).clear();
        // The buffer position after the loop is the total byte length, which callers pass on as
        // the data size.
        inputBuffer.putInt(events.size());
        for (EventBase event : events) {
            event.write(inputBuffer);
        }
    }

    public static void readMessages(ByteBuffer buffer, List<Packet> messages) {
        int packetCount = buffer.getInt();
        for (int i = 0; i < packetCount; ++i) {
            // each packet is preceded by its type id
            int packetType = buffer.getInt();
            // Type ids other than 1, 2 and 3 add no packet and consume no further bytes.
            switch (packetType) {
                case 1: {
                    LoaderResultPacket m = new LoaderResultPacket();
                    m.readFrom(buffer);
                    messages.add(m);
                    break;
                }
                case 2: {
                    SamplerChangedPacket m = new SamplerChangedPacket();
                    m.readFrom(buffer);
                    messages.add(m);
                    break;
                }
                case 3: {
                    ProcessorPacket m = new ProcessorPacket();
                    m.readFrom(buffer);
                    messages.add(m);
                    break;
                }
            }
        }
    }
}
