/*
 * Playing state. Each update sends the tempo report, moves the loop marker up to the engine's
 * position, refills the buffer from there, sends the collected events and then empties the pending
 * list. Stopping returns the transport to idle.
 */
package app.transport;

public class PlayState extends TransportState {

    public PlayState(Transport transport) {
        super(transport);
    }

    @Override
    void onEnter() {

    }

    @Override
    void onUpdate() {
        transport.tickCounter();
        transport.updateClock();
        transport.seekLoop();
        transport.fillBuffer();
        transport.flushNotes();
        transport.clearPending();
    }

    @Override
    void onExit() {
        // back to idle
        transport.setState(0);
    }
}
