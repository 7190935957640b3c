package com.lorlebex.sdk.ngsescan;

import java.io.IOException;

/**
 * Checks chunk headers of Android binary XML.
 */
public class ChunkUtil {
	/**
	 * Reads one int, the chunk type with its header size in the high half (for example 0x001C0001
	 * for a string pool), and fails when it is not the expected one.
	 */
	public static void readCheckType(IntReader reader, int expectedType)
			throws IOException {
		int type = reader.readInt();
		if (type != expectedType) {
			throw new IOException("Expected chunk of type 0x"
					+ Integer.toHexString(expectedType) + ", read 0x"
					+ Integer.toHexString(type) + ".");
		}
	}
}
