/*
 * Static helpers for raw bytes: packing and unpacking unsigned big-endian integers, comparing the
 * same index range of two arrays, and formatting bytes as uppercase hex.
 */
package app.codec;

public class ByteUtils {

    /**
     * Walks backwards from the last byte and adds 8 to the shift each step, so {0x01, 0x02} gives
     * 0x0102 = 258; masking with 0xFF keeps a byte from sign-extending.
     */
    public static int readBigEndianInt(byte[] data, int offset, int length) {
        int result = 0;
        int shift = 0;
        for (int i = offset + length - 1; i >= offset; i--, shift += 8) {
            result += (data[i] & 0xFF) << shift;
        }
        return result;
    }

    /**
     * Fills from the end with the low byte last and stops once the value runs out, so the leading
     * bytes stay zero: 258 with length 4 gives {0, 0, 1, 2}.
     */
    public static byte[] toBytes(int value, int length) {
        byte[] result = new byte[length];
        int[] digits = new int[length];
        for (int i = 0; i < length; i++) {
            digits[i] = value & 0xff;
            result[length - i - 1] = (byte) digits[i];
            value = value >> 8;
            if (value == 0)
                break;
        }
        return result;
    }

    public static boolean regionEquals(byte[] d1, byte[] d2, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // An index past either array's end counts as a mismatch rather than throwing; a zero
            // length returns true.
            if (!(i<d1.length && i<d2.length)) return false;
            if (d1[i] != d2[i])
                return false;
        }
        return true;
    }

    public static String toHex(byte b) {
        return ""
                + "0123456789ABCDEF".charAt((b & 0xF0) >> 4)
                + "0123456789ABCDEF".charAt(b & 0xF);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(toHex(bytes[i])).append(" ");
        }
        return sb.toString();
    }
}
