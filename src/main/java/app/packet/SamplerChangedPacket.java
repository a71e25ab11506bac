/*
 * Packet of type 2 that decodes a module id, two int flags and a counted list of voice indexes.
 */
package app.packet;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SamplerChangedPacket extends Packet
{
    public int moduleId;
    public int useVoiceSubset;
    public int extraField;
    public int[] voiceIndexes;

    public SamplerChangedPacket()
    {
        super(2);
    }

    public void readFrom(ByteBuffer bb)
    {
        moduleId = bb.getInt();

        // The buffer holds extraField before useVoiceSubset, unlike the field order, so these
        // reads must keep this order.
        extraField = bb.getInt();

        useVoiceSubset = bb.getInt();

        int size = bb.getInt();

        // Example: a count of 2 followed by 4 and 7 gives [4, 7].
        voiceIndexes = new int[size];

        for (int i = 0; i < size; i++)
        {
            voiceIndexes[i] = bb.getInt();
        }
    }

    @Override
    public String toString()
    {
        return "OEventSamplerChanged{" +
                "moduleId=" + moduleId +
                ", useVoiceSubset=" + useVoiceSubset +
                ", voiceIndexes=" + Arrays.toString(voiceIndexes) +
                "} " + super.toString();
    }
}
