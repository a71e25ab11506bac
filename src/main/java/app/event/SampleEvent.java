/*
 * Sample event whose record is the EventBase header, 32 zero bytes, then rawData as stored when
 * hasRawData is set, otherwise the serialization of sampleParams. The copy constructor behind
 * clone passes both params objects to EngineState.copyState, copies the flag and duplicates
 * rawData with Arrays.copyOf only when the flag is set.
 */
package app.event;

import app.util.Preconditions;
import com.sellavo.seqvence.audioprocess.EngineState;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SampleEvent extends EventBase {

    public EngineState sampleParams = new EngineState();

    public boolean hasRawData = false;

    public byte[] rawData;

    public SampleEvent() {
        super(65536);
    }

    @Override
    public void write(ByteBuffer buffer) {

        super.write(buffer);

        for (int i = 0; i < 32; i++) {
            buffer.put((byte)0);
        }

        if (hasRawData) {
            buffer.put(rawData);
        }
        else {
            sampleParams.write(buffer);

        }
    }

    @Override
    public void writeCompact(ByteBuffer buffer) {
        Preconditions.check(false);
        super.writeCompact(buffer);
    }

    @Override
    public void readCompact(ByteBuffer buffer) {
        Preconditions.check(false);
        super.readCompact(buffer);
    }

    @Override
    public EventBase clone() {
        return new SampleEvent(this);
    }

    public SampleEvent(SampleEvent source) {
        super(source);

        EngineState.copyState(this.sampleParams, source.sampleParams);

        this.hasRawData = source.hasRawData;

        // With the flag clear the copy keeps rawData null.
        if (source.hasRawData) {
            this.rawData = Arrays.copyOf(source.rawData, source.rawData.length);
        }


    }
}
