/*
 * Byte payload of type 2 that carries only the bytes.
 */
package app.pattern.payload;

public class RawBytes extends BytesPayload {

    public RawBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getType() {
        return 2;
    }
}
