/*
 * Runnable that makes its fragment read engine parameters once and push them into the knobs.
 */
package app.mixer.strip;

/**
 * Run poll engine
 */
class MeterPollRunnable implements Runnable {

    private final SynthParamFragment paramFragment;

    MeterPollRunnable(SynthParamFragment fragment) {
        paramFragment = fragment;
    }

    @Override
    public void run() {
        paramFragment.pollEngine();
    }

}
