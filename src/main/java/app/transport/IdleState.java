/*
 * Idle state. Its onEnter starts playback: it puts the loop marker at the loop start (or at 0 when
 * not looping), reads the engine clock, fills and sends the first buffer of events, and then
 * switches the transport to playing. While idle, updates only send the periodic tempo report.
 */
package app.transport;

public class IdleState extends TransportState {

    public IdleState(Transport transport) {
        super(transport);
    }

    @Override
    void onEnter() {
        if (transport.isLooping()) {
            transport.setLoopMarker(transport.getLoopStart());
        } else {
            transport.setLoopMarker(0);
        }

        transport.updateClock();
        transport.resetLoopMarker();
        transport.fillBuffer();

        transport.flushNotes();
        transport.clearPending();
        // switch to playing
        transport.setState(1);
    }

    @Override
    void onUpdate() {
        transport.tickCounter();
    }

    @Override
    void onExit() {

    }
}
