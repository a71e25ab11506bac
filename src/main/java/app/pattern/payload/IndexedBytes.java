/*
 * Byte payload of type 3 that adds an index array and a stride to the bytes, all three stored as
 * given.
 */
package app.pattern.payload;

public class IndexedBytes extends BytesPayload {

    public final int[] indices;
    public final int stride;

    public IndexedBytes(byte[] bytes, int[] indices, int stride) {
        super(bytes);
        this.indices = indices;
        this.stride = stride;
    }

    @Override
    public int getType() {
        return 3;
    }
}
