/*
 * Process-wide holder for a single payload. The eagerly created instance is reached through
 * getInstance, and setPayload replaces whatever was stored before, which is null until the first
 * set.
 */
package app.pattern.payload;

public class PayloadStore {

    private static PayloadStore instance = new PayloadStore();
    private Payload payload;

    private PayloadStore() {
    }

    public static PayloadStore getInstance() {
        return instance;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

}
