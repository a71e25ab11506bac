/*
 * Contract for render states: each is entered and exited on switches, updated on each tick, and
 * given configure's arguments through handleEvent.
 */
package app.render;

public abstract class RenderState
{
    public RenderState()
    {
    }

    public abstract void enter(RenderEngine engine);

    public abstract void exit(RenderEngine engine);

    public abstract void update(RenderEngine engine);

    public abstract void handleEvent(RenderEngine engine, int startBar, int endBar, int streamId, String path);
}
