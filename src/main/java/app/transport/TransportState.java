package app.transport;

/**
 * Transport forwards play, ticks and stop to its current state as onEnter, onUpdate and onExit.
 * States change it through setState.
 */
public abstract class TransportState {

    protected Transport transport;

    public TransportState(Transport transport) {
        this.transport = transport;
    }

    abstract void onEnter();
    abstract void onUpdate();
    abstract void onExit();
}
