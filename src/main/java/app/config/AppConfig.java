package app.config;

/**
 * The time signature and the tick sizes derived from it. A tick is 1/96 of a quarter note.
 */
public class AppConfig {

    public static final int RESOLUTION = 96;

    /** Beats per bar. */
    public final int numerator;
    /** The note value of one beat (4 = quarter). */
    public final int denominator;
    /** Grid steps per beat. */
    public final int subdivision;
    /** Ticks per quarter note. */
    public final int resolution = RESOLUTION;
    public final int ticksPerBeat;
    public final int ticksPerBar;

    public AppConfig(int numerator, int denominator, int subdivision) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.subdivision = subdivision;
        this.ticksPerBeat = RESOLUTION * 4 / denominator;
        this.ticksPerBar = ticksPerBeat * numerator;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppConfig)) {
            return false;
        }
        AppConfig other = (AppConfig) o;
        return numerator == other.numerator && denominator == other.denominator
                && subdivision == other.subdivision;
    }

    @Override
    public int hashCode() {
        return (numerator * 31 + denominator) * 31 + subdivision;
    }
}
