/*
 * Parses a string pool chunk from an IntReader into Java strings. read consumes the header, the
 * string offset table and any style offsets, then the string data and any style data as whole
 * ints, and finally decodes each string through getString into the public strings array. getString
 * and getCount work only from the stored offsets and packed data.
 */
package com.lorlebex.sdk.ngsescan;

import java.io.IOException;

public class StringBlock {
	public String[] strings;
	private int[] stringOffsets;
	private int[] stringData;
	private int[] styleOffsets;

	private int[] styleData;

	private StringBlock() {
	}

	public static StringBlock read(IntReader buffer) throws IOException {
		// string pool chunk type
		ChunkUtil.readCheckType(buffer, 1835009);

		int chunkSize = buffer.readInt();
		int stringCount = buffer.readInt();
		int styleOffsetCount = buffer.readInt();

		// Header field that is read only to move past it.
		buffer.readInt();

		int stringOffset = buffer.readInt();
		int styleOffset = buffer.readInt();

		if (stringCount < 0 || styleOffsetCount < 0) {
			throw new IOException("Invalid string pool counts (" + stringCount
					+ ", " + styleOffsetCount + ").");
		}

		StringBlock block = new StringBlock();

		block.stringOffsets = buffer.readIntArray(stringCount);
		if (styleOffsetCount != 0)
			block.styleOffsets = buffer.readIntArray(styleOffsetCount);
		{
			// String data runs from stringOffset up to the style data, or to the end of the chunk
			// when there is none; e.g. chunkSize 200, stringOffset 60 and styleOffset 0 give 140
			// bytes, read as 35 ints.
			int size = ((styleOffset == 0) ? chunkSize : styleOffset)
					- stringOffset;
			if (size < 0) {
				throw new IOException("Invalid string data size (" + size
						+ ").");
			}
			if ((size % 4) != 0) {
				throw new IOException("String data size is not multiple of 4 ("
						+ size + ").");
			}
			block.stringData = buffer.readIntArray(size / 4);
		}

		if (styleOffset != 0) {
			int size = (chunkSize - styleOffset);
			if (size < 0) {
				throw new IOException("Invalid style data size (" + size
						+ ").");
			}
			if ((size % 4) != 0) {
				throw new IOException("Style data size is not multiple of 4 ("
						+ size + ").");
			}
			block.styleData = buffer.readIntArray(size / 4);
		}

		// Strings are decoded here rather than on demand, and an entry is null when its offset or
		// length falls outside the data.
		block.strings = new String[block.getCount()];
		for (int i = 0; i != block.getCount(); ++i)
			block.strings[i] = block.getString(i);
		return block;
	}

	/**
	 * index is a byte offset into the packed ints. Bytes 0-1 of an int are its low half, bytes 2-3
	 * its high half. Example: index 6 returns data[1] >>> 16.
	 */
	private static final int readUnsignedShort(int[] data, int index) {
		int word = data[(index / 4)];
		if (index % 4 / 2 == 0) {
			return (word & 0xFFFF);
		}
		return word >>> 16;
	}

	public String getString(int index) {
		if ((index < 0) || (this.stringOffsets == null)
				|| (index >= this.stringOffsets.length))
			return null;
		int offset = this.stringOffsets[index];
		// Bounds are compared as long so that an offset near Integer.MAX_VALUE cannot overflow and
		// pass the check.
		if (this.stringData == null || offset < 0
				|| (long) offset + 2 > (long) this.stringData.length * 4)
			return null;
		// Each string is a 16-bit unit count followed by that many 16-bit chars; e.g. at offset 0
		// with data[0] = 0x00410002 the count is 2, and the next unit, the high half of data[0],
		// is 'A'.
		int length = readUnsignedShort(this.stringData, offset);
		if ((long) offset + 2 + 2L * length > (long) this.stringData.length * 4)
			return null;

		StringBuilder builder = new StringBuilder(length);
		while (length != 0) {
			offset += 2;
			builder.append((char) readUnsignedShort(this.stringData, offset));
			length--;
		}
		return builder.toString();
	}

	public int getCount() {
		return this.stringOffsets != null ? this.stringOffsets.length : 0;
	}
}
