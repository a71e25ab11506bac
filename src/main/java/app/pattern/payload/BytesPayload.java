/*
 * Abstract payload that wraps a byte array, kept by reference rather than copied.
 */
package app.pattern.payload;

public abstract class BytesPayload extends Payload {

    public final byte[] bytes;

    public BytesPayload(byte[] bytes) {
        this.bytes = bytes;
    }
}
