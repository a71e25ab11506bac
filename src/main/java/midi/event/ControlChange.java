/*
 * A controller change (kind 0xB0): data byte one is the controller number, data byte two its
 * value.
 */
package midi.event;

public class ControlChange extends ChannelEvent {

    public ControlChange(long tick, int channel, int controllerType, int value) {
        super(tick, 0xB0, channel, controllerType, value);
    }

    public int getControllerType() {
        return data1;
    }

    public int getValue() {
        return data2;
    }
}
