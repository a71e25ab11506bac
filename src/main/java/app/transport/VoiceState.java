package app.transport;

/// TRANSPORT ATOMS
class VoiceState {

    /**
     * Holds up to 2048 tick timestamps. reset clears only the counters; reads stay below count, so
     * stale samples are never used.
     */
    public VoiceState() {
        samples = new long[2048];
        reset();
    }

    public long[] samples;
    public int head; // first tick covered by this block
    public int tail; // tick following the last one covered by this block
    public int count; // number of tick timestamps stored in samples

    public void reset() {
        count = 0;
        head = 0;
        tail = 0;
    }
}
