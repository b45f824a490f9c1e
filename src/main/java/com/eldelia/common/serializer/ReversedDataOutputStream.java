package com.eldelia.common.serializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends each value's DataOutput encoding with its bytes in reverse order, so the whole output
 * read from its last byte to its first (see ReversedByteArrayInputStream) gives the values in the
 * reverse order of writing, each intact.
 */
public class ReversedDataOutputStream extends FilterOutputStream {

	private ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
	private DataOutputStream valueOutput = new DataOutputStream(valueBytes);

	public ReversedDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeByte(int v) throws IOException {
		valueOutput.writeByte(v);
		writeReversed();
	}

	public void writeBoolean(boolean v) throws IOException {
		valueOutput.writeBoolean(v);
		writeReversed();
	}

	public void writeInt(int v) throws IOException {
		valueOutput.writeInt(v);
		writeReversed();
	}

	public void writeLong(long v) throws IOException {
		valueOutput.writeLong(v);
		writeReversed();
	}

	public void writeFloat(float v) throws IOException {
		valueOutput.writeFloat(v);
		writeReversed();
	}

	public void writeDouble(double v) throws IOException {
		valueOutput.writeDouble(v);
		writeReversed();
	}

	public void writeUTF(String s) throws IOException {
		valueOutput.writeUTF(s);
		writeReversed();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		valueOutput.write(b, off, len);
		writeReversed();
	}

	// moves the value just encoded to the underlying stream, last byte first
	private void writeReversed() throws IOException {
		byte[] bytes = valueBytes.toByteArray();
		valueBytes.reset();
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
		out.write(bytes, 0, bytes.length);
	}
}
