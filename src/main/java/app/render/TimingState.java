/*
 * Measures the interval between engine ticks over three ticks, stores it as the engine's expected
 * time per tick, then switches to export.
 */
package app.render;

public class TimingState extends RenderState
{
    private int counter;
    private final int threshold = 3;
    private long startTime;

    public TimingState()
    {
        super();
    }

    @Override
    public void enter(RenderEngine engine)
    {
        engine.notifyListeners(4, null, null);

        counter = 0;

        engine.notifyListeners(1, null, null);
    }

    @Override
    public void update(RenderEngine engine)
    {
        // The first update only starts the clock. Updates at counter 0, 1 and 2 advance it, and
        // the fourth, at counter 3, divides three intervals by 3; for example, 90 ms gives 30 ms
        // per tick.
        if (counter == 0)
        {
            startTime = System.currentTimeMillis();
        }

        if (counter == threshold)
        {
            // average time per tick, then go on to the export state
            engine.setExpectedMillis((System.currentTimeMillis() - startTime) / (double) threshold);

            engine.switchState(2);
        }
        else
        {
            counter++;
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
