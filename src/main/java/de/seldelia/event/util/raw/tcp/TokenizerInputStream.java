/*
 * Stream filter that can read bytes up to a delimiter byte.
 */
package de.seldelia.event.util.raw.tcp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TokenizerInputStream extends FilterInputStream {

	public TokenizerInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Copies bytes into buffer from offset until endByte, end of stream or a full buffer, and
	 * returns how many were stored; the delimiter is consumed but not stored.
	 */
	public int readUntil(byte[] buffer, int endByte, int offset) throws IOException {
		int count = 0;
		int b;
		while (offset + count < buffer.length && (b = read()) >= 0 && b != endByte) {
			buffer[offset + count++] = (byte) b;
		}
		return count;
	}
}
