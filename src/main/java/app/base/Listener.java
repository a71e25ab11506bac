/*
 * Callback that a Notifier invokes with itself, an event type code and an argument.
 */
package app.base;

public interface Listener
{
    void onEvent(Notifier model, int eventType, Object eventArgs);
}
