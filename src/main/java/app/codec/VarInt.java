/*
 * Holds one integer together with its variable-length byte form, seven value bits per byte, with
 * 0x80 marking that another byte follows. Setting a value re-encodes it at once, and decoding from
 * a stream also rebuilds the encoded bytes, so getEncoded and getLength always describe the
 * current value.
 */
package app.codec;

import java.io.IOException;
import java.io.InputStream;

public class VarInt {

	private int value;
	private byte[] encoded;
	private int length;

	public VarInt(int value) {
		setValue(value);
	}

	// 7 bits per byte, most significant group first; all but the last byte carry the 0x80 flag
	private void encode() {
		int[] ints = new int[4];
		int val = value;
		// Zero needs its own case because the group loop would run no times and leave an empty
		// encoding.
		if (val == 0) {
			encoded = new byte[1];
			encoded[0] = 0;
			length = 1;
			return;
		}
		length = 0;
		// Collects at most four 7-bit groups, lowest first: 300 gives 44, then 2, which after
		// flagging and reversing become {0x82, 0x2C}.
		for (; length < 4 && val > 0; length++, val = val >> 7) {
			ints[length] = val & ((1 << 7) - 1);
		}
		for (int i=1; i<length; i++)
			ints[i] = ints[i] | 0x80;
		encoded = new byte[length];
		for (int i=0; i<length; i++) {
			encoded[i] = (byte) ints[length-i-1];
		}
	}

	public void setValue(int value) {
		this.value = value;
		encode();
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return ByteUtils.toHexString(encoded) + " (" + value + ")";
	}
	
	public VarInt(InputStream is) throws IOException {
		decode(is);
	}
	
	public int getLength(){
		return length;
	}
	
	private void decode(InputStream is) throws IOException {
		int[] ints = new int[4];
		length = 0;
		value = 0;
		for (int b = is.read(); length < 4; b = is.read()) {
			length++;
			if ((b & 0x80) > 0)
				ints[length-1] = b & 0x7f;
			else {
				ints[length-1] = b & 0x7f;
				break;
			}
		}
		int shift = 0;
		// The first byte read carries the highest group, so its shift starts at 7 times one less
		// than the byte count: {0x82, 0x2C} gives 2<<7 plus 44, which is 300.
		for (int i=1; i<length; i++) shift += 7;
		encoded = new byte[length];
		for (int i=0; i<length; i++) {
			encoded[i] = (byte) (i < length-1 ? ints[i] | 0x80 : ints[i]);
			value += (ints[i]) << shift;
			shift -= 7;
		}
	}
}
