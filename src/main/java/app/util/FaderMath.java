package app.util;

/**
 * Gain in dB and linear, and the fader curve between a control position (0 to 1) and a linear
 * gain (0 to 1). The curve is gain = position ^ (1 / (1 - curve)): 0 is linear, and 0.7 gives
 * about a cube, so 0.5 maps to 0.099.
 */
public final class FaderMath {

    public static final double VALUE_CURVE = 0.7;

    private FaderMath() {
    }

    public static double dbToGain(double db) {
        return Math.pow(10.0, db / 20.0);
    }

    /**
     * Gain 0 gives negative infinity.
     */
    public static double gainToDb(double gain) {
        return 20.0 * Math.log10(gain);
    }

    public static double positionToGain(double curve, double position) {
        return Math.pow(position, 1.0 / (1.0 - curve));
    }

    public static double gainToPosition(double curve, double gain) {
        return Math.pow(gain, 1.0 - curve);
    }

    /**
     * The same curve at 0.7, for values such as envelope times that need fine control near 0.
     */
    public static double positionToValue(float position) {
        return positionToGain(VALUE_CURVE, position);
    }

    public static double valueToPosition(float value) {
        return gainToPosition(VALUE_CURVE, value);
    }
}
