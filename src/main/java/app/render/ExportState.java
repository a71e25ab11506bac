/*
 * Final render state. It opens the output stream and renders blocks on each tick until the engine
 * reports it is finished. Then it returns to preparing and closes the stream.
 */
package app.render;

public class ExportState extends RenderState
{
    private long startTime;

    public ExportState()
    {
        super();
    }

    @Override
    public void enter(RenderEngine engine)
    {
        engine.notifyListeners(4, null, null);

        engine.openStream();

        startTime = System.currentTimeMillis();
    }

    @Override
    public void update(RenderEngine engine)
    {
        if (!engine.isFinished())
        {
            engine.renderBlocks();
        }
        else
        {
            // Switching first makes PreparingState send event 4 before the stream is closed,
            // playback is unmuted and event 3 announces the end.
            engine.switchState(0);

            engine.closeStream();
            engine.stopRecording();
            engine.notifyListeners(3, null, null);
        }
    }

    @Override
    public void exit(RenderEngine engine)
    {
        // none
    }

    @Override
    public void handleEvent(RenderEngine engine, int startBar, int endBar, int streamId, String path)
    {
        // none
    }
}
