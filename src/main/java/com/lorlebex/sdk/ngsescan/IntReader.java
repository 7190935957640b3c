package com.lorlebex.sdk.ngsescan;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian 32-bit ints from a stream and counts the bytes read.
 */
public class IntReader {
	private final InputStream stream;
	private int position;

	public IntReader(InputStream stream) {
		this.stream = stream;
	}

	/** Number of bytes read so far. */
	public int getPosition() {
		return position;
	}

	public int readInt() throws IOException {
		int value = 0;
		for (int shift = 0; shift != 32; shift += 8) {
			int b = stream.read();
			if (b == -1)
				throw new EOFException("Stream ended at " + position + ".");
			value |= b << shift;
		}
		position += 4;
		return value;
	}

	public int[] readIntArray(int count) throws IOException {
		int[] array = new int[count];
		for (int i = 0; i != count; ++i)
			array[i] = readInt();
		return array;
	}
}
