/*
 * Control event carrying controller, value and data; write emits them after the 36-byte header and
 * pads with 20 zeros, so the payload is 32 bytes like the other fixed-size events. value starts at
 * 1 for new instances, and clone copies all three fields through the copy constructor.
 */
package app.event;

import app.util.Preconditions;

import java.nio.ByteBuffer;

public class ControlEvent extends EventBase {

    public int controller;
    public int value = 1;
    public int data;

    public ControlEvent() {
        super(0x10);
    }


    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(controller);
        buffer.putInt(value);
        buffer.putInt(data);

        for (int i = 0; i < 20; i++) {
            buffer.put((byte)0);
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
        return new ControlEvent(this);
    }

    public ControlEvent(ControlEvent source) {
        super(source);
        this.controller = source.controller;
        this.value = source.value;
        this.data = source.data;
    }
}
