/*
 * Idle state that waits for a configure call; ticks do nothing here.
 */
package app.render;

public class PreparingState extends RenderState
{
    public PreparingState()
    {
        super();
    }

    @Override
    public void enter(RenderEngine engine)
    {
        engine.notifyListeners(4, null, null);
    }

    @Override
    public void update(RenderEngine engine)
    {

    }

    @Override
    public void exit(RenderEngine engine)
    {
        // none
    }

    @Override
    public void handleEvent(RenderEngine engine, int startBar, int endBar, int streamId, String path)
    {
        // Mutes playback, stores the range and output, then moves to timing, which measures the
        // tick interval before export starts.
        engine.startRecording();
        engine.setup(startBar, endBar, streamId, path);
        engine.switchState(1);
    }
}
