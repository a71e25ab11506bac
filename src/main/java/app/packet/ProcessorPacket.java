/*
 * Packet of type 3 whose readFrom hands the buffer to the TidTable it creates with itself.
 */
package app.packet;

import com.sellavo.seqvence.audioprocess.TidTable;

import java.nio.ByteBuffer;

public class ProcessorPacket extends Packet
{
    public TidTable processor = new TidTable();

    public ProcessorPacket()
    {
        super(3);
    }

    public void readFrom(ByteBuffer bb)
    {
        processor.read(bb);
    }
}
