package com.eldelia.common.serializer;

import java.io.InputStream;

/**
 * Gives the array's bytes from the last to the first, then -1.
 */
public class ReversedByteArrayInputStream extends InputStream {

	private byte[] bytes;
	private int position;

	public ReversedByteArrayInputStream(byte[] bytes) {
		this.bytes = bytes;
		this.position = bytes.length;
	}

	@Override
	public int read() {
		return position > 0 ? bytes[--position] & 0xff : -1;
	}
}
