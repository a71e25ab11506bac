/*
 * Audio clip event that serializes as the shared header, 32 zero bytes, startOffset and length,
 * then either its raw bytes or its params. The copy constructor used by clone copies every field
 * and gives the copy its own rawData array when hasRawData is set.
 */
package app.event;

import app.util.Preconditions;
import com.sellavo.seqvence.audioprocess.SongFile;

import java.nio.ByteBuffer;

public class AudioClipEvent extends EventBase {

    public int startOffset;
    public int length;

    public boolean hasRawData = false;

    public byte[] rawData;

    public SongFile params = new SongFile();

    public AudioClipEvent() {
        super(4096);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        // These 32 zero bytes follow the 36-byte header from EventBase.write, so startOffset
        // begins 68 bytes after the start of the record.
        for (int i = 0; i < 32; i++) {
            buffer.put((byte)0);
        }

        buffer.putInt(startOffset);
        buffer.putInt(length);

        // hasRawData itself is not written; it only decides which payload follows length.
        if (hasRawData) {
            Preconditions.check(rawData != null);
            buffer.put(rawData);
        }
        else {
            params.writeTo(buffer);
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
        return new AudioClipEvent(this);
    }

    public AudioClipEvent(AudioClipEvent source) {
        super(source);

        this.startOffset = source.startOffset;
        this.length = source.length;

        this.hasRawData = source.hasRawData;

        SongFile.transfer(this.params, source.params);

        if (source.hasRawData) {
            Preconditions.check(source.rawData != null);
            int size = source.rawData.length;
            this.rawData = new byte[size];
            System.arraycopy(source.rawData, 0, this.rawData, 0, size);
        }

    }
}
