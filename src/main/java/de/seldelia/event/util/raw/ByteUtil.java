/*
 * Static helpers that compare byte ranges, hex-dump them, and read or write unsigned little-endian
 * integers of a given byte length.
 */
package de.seldelia.event.util.raw;

public class ByteUtil {

	public static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	public static String toHexString(byte[] bytes, int offset, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			hex.append(String.format("%02x", bytes[i]));
		}
		return hex.toString();
	}

	public static long getUnsingedIntegerLSB(byte[] bytes, int offset, int length) {
		long value = 0;
		for (int i = offset + length - 1; i >= offset; i--) {
			// Walks from the last byte down, so bytes {0x01, 0x02} give 0x0201 = 513.
			value = value << 8 | bytes[i] & 0xff;
		}
		return value;
	}

	public static void setIntegerLSB(long value, byte[] bytes, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// Writes the lowest byte first; any bits beyond length bytes are dropped.
			bytes[offset + i] = (byte) (value >> 8 * i);
		}
	}
}
