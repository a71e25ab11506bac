/*
 * Provides major and minor scale intervals, 12-entry membership masks built from them, and note
 * naming. A mask entry is true when that many semitones above the root lies in the scale. The
 * interval arrays are declared before the masks so they are already set when the mask builders run
 * during static setup.
 */
package music.theory;

public class Scales {

    public final static int[] MINOR_INTERVALS = {0, 2, 3, 5, 7, 8, 10};
    public final static int[] MAJOR_INTERVALS = {0, 2, 4, 5, 7, 9, 11};

    public final static boolean[] MINOR_MASK = buildMinorMask();
    public final static boolean[] MAJOR_MASK = buildMajorMask();


    public final static String[] MODE_NAMES = new String[] {
            "maj",
            "min"
    };

    public final static String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * The name with its octave, where 60 is C4.
     */
    public static String noteName(int note) {
        // 61 gives "C#4", since 61 % 12 is 1 and 61 / 12 - 1 is 4.
        return NOTE_NAMES[note % 12] + (note / 12 - 1);
    }


    private static boolean[] buildMajorMask() {
        boolean[] mask = new boolean[12];

        for (int i = 0; i < 12; i++) {
            mask[i] = false;
        }

        for (int i = 0; i < MAJOR_INTERVALS.length; i++) {
            mask[MAJOR_INTERVALS[i]] = true;
        }

        return mask;
    }

    private static boolean[] buildMinorMask() {
        boolean[] mask = new boolean[12];

        for (int i = 0; i < 12; i++) {
            mask[i] = false;
        }

        for (int i = 0; i < MINOR_INTERVALS.length; i++) {
            mask[MINOR_INTERVALS[i]] = true;
        }

        return mask;
    }

    // pitch in [0..11], keyRoot in [0..11], mode: 0=MAJOR, otherwise MINOR
    public static boolean isInScale(int pitch, int keyRoot, int mode) {
        boolean[] mask = (mode == 0) ? MAJOR_MASK : MINOR_MASK;
        // Shifts the pitch to be relative to the root, with +12 keeping the value non-negative.
        // Pitch 1 in key 2 gives index 11, which is in the major mask but not the minor one.
        int index = (pitch + 12 - keyRoot) % 12;
        return mask[index];
    }

}
