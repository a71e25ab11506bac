/*
 * Audio event record: the EventBase header, 32 zero bytes, then either rawData as stored or the
 * serialization of params, with no length or flag between them. clone goes through the copy
 * constructor, which copies the header fields and hasRawData and, when that flag is set, allocates
 * a fresh rawData array.
 */
package app.event;

import app.util.Preconditions;
import com.sellavo.seqvence.audioprocess.EffectState;

import java.nio.ByteBuffer;

public class AudioEvent extends EventBase {

    public boolean hasRawData = false;

    public byte[] rawData;

    public EffectState params = new EffectState();

    public AudioEvent() {
        super(131072);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        for (int i = 0; i < 32; i++) {
            buffer.put((byte)0);
        }

        if (hasRawData) {
            Preconditions.check(rawData != null);
            buffer.put(rawData);
        }
        else {
            params.write(buffer);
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
        return new AudioEvent(this);
    }

    public AudioEvent(AudioEvent source) {
        super(source);

        this.hasRawData = source.hasRawData;

        EffectState.copyState(this.params, source.params);

        // Without hasRawData the copy's rawData stays null even if the source holds an array.
        if (source.hasRawData) {
            Preconditions.check(source.rawData != null);
            int size = source.rawData.length;
            this.rawData = new byte[size];
            System.arraycopy(source.rawData, 0, this.rawData, 0, size);
        }

    }
}
