/*
 * Checks PrimitiveObjectArraySerializer's encoding of field arrays written through
 * ReversedDataOutputStream and read back through a DataInputStream over
 * ReversedByteArrayInputStream. The helpers objectFields and roundTrip build a serializer made
 * only of OBJECT fields and push one array through that pair of streams. Because reading starts at
 * the last byte written, arrays come back in the reverse order of writing. OBJECT values come back
 * in a form that recover turns into the wanted class, while byte arrays come back directly as
 * byte[].
 */
package com.eldelia.common.serializer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The field array encoding on the reversed streams, and OBJECT values through Kryo.
 */
public class PrimitiveObjectArraySerializerTest {

	/**
	 * Implements no serialization interface, so recover's handling of an arbitrary class is
	 * checked through its two fields.
	 */
	static class Sample {
		String name;
		int count;
	}

	/**
	 * Gives one OBJECT field per value, so a count of 4 serves the four-value array used below.
	 */
	static PrimitiveObjectArraySerializer objectFields(int count) {
		PrimitiveObjectArraySerializer.Builder builder = PrimitiveObjectArraySerializer.builder();
		for (int i = 0; i < count; i++) {
			builder.addElementFieldType(FieldType.OBJECT);
		}
		return builder.build();
	}

	/**
	 * With a single array written, reading from the last byte returns that array as it was.
	 */
	static Object[] roundTrip(PrimitiveObjectArraySerializer serializer, Object[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReversedDataOutputStream dos = new ReversedDataOutputStream(bos);
		serializer.serializeData(dos, data);
		dos.flush();
		return serializer.deserializeData(new DataInputStream(new ReversedByteArrayInputStream(bos.toByteArray())));
	}

	@Test
	void arraysAreReadInReverseOrderOfWriting() throws IOException {
		PrimitiveObjectArraySerializer serializer = PrimitiveObjectArraySerializer.builder()
				.addElementFieldType(FieldType.INT)
				.addElementFieldType(FieldType.STRING)
				.addElementFieldType(FieldType.DOUBLE)
				.build();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReversedDataOutputStream dos = new ReversedDataOutputStream(bos);
		serializer.serializeData(dos, new Object[] {1, "first", 1.5d});
		// The null in the STRING position checks that a missing string survives the round trip.
		serializer.serializeData(dos, new Object[] {2, null, -0.5d});
		dos.flush();

		DataInputStream dis = new DataInputStream(new ReversedByteArrayInputStream(bos.toByteArray()));
		// The array written second is read first, because the input starts at the end of the
		// output.
		assertArrayEquals(new Object[] {2, null, -0.5d}, serializer.deserializeData(dis));
		assertArrayEquals(new Object[] {1, "first", 1.5d}, serializer.deserializeData(dis));
		// Reaching -1 after two reads shows that deserializeData consumes exactly the bytes that
		// serializeData wrote.
		assertEquals(-1, dis.read());
	}

	@Test
	void objectFieldsAreRestored() throws IOException {
		Sample sample = new Sample();
		sample.name = "sample";
		sample.count = 3;
		List<String> list = new ArrayList<>(Arrays.asList("a", "b"));
		byte[] small = {4, 5, 6};
		// The (byte) cast wraps the values, so 255 becomes -1 and 256 becomes 0. Arrays of 3 and
		// 10000 bytes are both checked.
		byte[] large = new byte[10000];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) i;
		}

		Object[] data = roundTrip(objectFields(4), new Object[] {sample, list, small, large});
		// OBJECT values need recover to become typed objects again. The byte arrays at 2 and 3 are
		// cast directly instead.
		Sample restored = PrimitiveObjectArraySerializer.recover(data[0], Sample.class);
		assertEquals(sample.name, restored.name);
		assertEquals(sample.count, restored.count);
		assertEquals(list, PrimitiveObjectArraySerializer.recover(data[1], ArrayList.class));
		assertArrayEquals(small, (byte[]) data[2]);
		assertArrayEquals(large, (byte[]) data[3]);
	}

	@Test
	void boxedObjectValuesAreRestored() throws IOException {
		// Boxed primitives given to OBJECT fields also come back through recover.
		Object[] data = roundTrip(objectFields(2), new Object[] {42, 'x'});
		assertEquals(42, PrimitiveObjectArraySerializer.recover(data[0], Integer.class));
		assertEquals('x', PrimitiveObjectArraySerializer.recover(data[1], Character.class));
	}
}
