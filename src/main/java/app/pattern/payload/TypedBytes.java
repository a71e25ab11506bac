/*
 * Byte payload of type 1 that pairs the bytes with a count stored as given.
 */
package app.pattern.payload;

public class TypedBytes extends BytesPayload{

    public final int count;

    public TypedBytes(byte[] bytes, int count) {
        super(bytes);
        this.count = count;
    }

    @Override
    public int getType() {
        return 1;
    }
}
