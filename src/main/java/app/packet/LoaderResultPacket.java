/*
 * Packet of type 1 that decodes a load result from a buffer: a success flag, an error code, then a
 * length-prefixed UTF-8 error text.
 */
package app.packet;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class LoaderResultPacket extends Packet
{
    // status message after load
    public int successFlag;
    public int errorCode;
    public String errorText;

    public LoaderResultPacket()
    {
        super(1);
    }

    public void readFrom(ByteBuffer bb)
    {
        successFlag = bb.getInt();

        errorCode = bb.getInt();

        // A length of 0 or less reads no bytes and leaves errorText as it was, which is null on a
        // new packet.
        int len = bb.getInt();

        if (len > 0)
        {
            byte[] data = new byte[len];

            bb.get(data, 0, data.length);

            try
            {
                // UTF-8 is always supported in Java, so this catch only logs.
                errorText = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                Log.e("OEventLoaderResult", "unpack: " + e.getMessage());
            }
        }
    }

    @Override
    public String toString()
    {
        return "OEventLoaderResult{" +
                "isSuccess=" + successFlag +
                ", errorCode=" + errorCode +
                ", errString='" + errorText + '\'' +
                "} " + super.toString();
    }
}
