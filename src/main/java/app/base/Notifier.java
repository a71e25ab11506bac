/*
 * Base for observable objects that keeps an ordered, duplicate-free list of listeners.
 * notifyListeners calls each listener in turn and can skip the one that caused the change. It also
 * carries an index and a label for callers.
 */
package app.base;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class Notifier
{
    /**
     * -1 marks an unset index; getIndex fails its check until setIndex has been called.
     */
    private int index = -1;
    private String label;

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        Preconditions.check(index != -1);

        return index;
    }

    public String getLabel()
    {
        return label;
    }

    protected List<Listener> listeners = new ArrayList<>();

    public int listenerCount()
    {
        return listeners.size();
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void addListener(Listener listener)
    {
        if (listeners.contains(listener)) return;

        listeners.add(listener);
    }

    public static void detach(Notifier src, Listener listener)
    {
        if (src != null)
        {
            src.removeListener(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    public void clearListeners()
    {
        listeners.clear();
    }

    /**
     * Listeners should not add or remove listeners from inside onEvent: the loop walks the live
     * ArrayList, and its iterator may throw ConcurrentModificationException.
     */
    public void notifyListeners(int eventType, Object eventArgs, Listener excludeSender)
    {
        for (Listener listener : listeners)
        {
            // do not bounce value back
            if (listener == excludeSender)
            {
                continue;
            }

            listener.onEvent(this, eventType, eventArgs);
        }
    }
}
