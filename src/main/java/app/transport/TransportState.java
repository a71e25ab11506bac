package app.transport;

/**
 * Transport forwards onEnter, onUpdate and onExit to its current state. States change it through
 * setState.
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
