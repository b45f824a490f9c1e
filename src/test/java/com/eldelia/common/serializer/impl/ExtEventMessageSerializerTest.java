/*
 * Round-trips whole EventMessages through ExtEventMessageSerializer and checks that damaged bytes
 * produce an IOException. allFieldTypes gives the header and the events one field per FieldType
 * constant, in declaration order. The helpers sampleEvents and assertEventsEqual are shared with
 * ExternalEventSerializerTest. The other tests cover replacing the event serializer after build,
 * and a Java-serialized copy of the serializer producing the same bytes as the original.
 */
package com.eldelia.common.serializer.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eldelia.common.event.EventMessage;
import com.eldelia.common.event.ExtEvent;
import com.eldelia.common.serializer.FieldType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Round trips of whole messages, and the faults a reader of damaged bytes must report.
 */
public class ExtEventMessageSerializerTest {

	static ExtEventMessageSerializer allFieldTypes() {
		ExtEventMessageSerializer.Builder builder = ExtEventMessageSerializer.builder();
		for (FieldType type : FieldType.values()) {
			builder.addHeaderFieldType(type).addEventFieldType(type);
		}
		return builder.build();
	}

	/**
	 * The constructor leaves the flag false, so the flag is set here when requested.
	 */
	static ExtEvent event(long timestamp, boolean isExpired, Object... data) {
		ExtEvent event = new ExtEvent(timestamp, data);
		event.setIsExpired(isExpired);
		return event;
	}

	static EventMessage<ExtEvent> message(Object[] header, ExtEvent[] events) {
		EventMessage<ExtEvent> message = new EventMessage<>();
		message.header = header;
		message.events = events;
		return message;
	}

	/**
	 * Data values follow the order boolean, int, long, float, double, string, byte array. The
	 * cases cover a null entry, an event with all seven data values null, extreme timestamps, a
	 * non-ASCII string and zero or empty values on an expired event.
	 */
	static ExtEvent[] sampleEvents() {
		return new ExtEvent[] {
			event(1L, false, true, -7, Long.MAX_VALUE, 1.5f, -2.25d, "caf\u00e9 \u2713", new byte[] {1, 2, 3}),
			null,
			event(-3L, false, new Object[7]),
			event(Long.MIN_VALUE, true, false, 0, 0L, 0f, 0d, "", new byte[0])
		};
	}

	/**
	 * A null expected entry must stay null. Any other entry must match in timestamp, flag and
	 * data, with nested byte arrays compared by content.
	 */
	static void assertEventsEqual(ExtEvent[] expected, ExtEvent[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			if (expected[i] == null) {
				assertNull(actual[i]);
				continue;
			}
			assertEquals(expected[i].getTimestamp(), actual[i].getTimestamp());
			assertEquals(expected[i].isExpired(), actual[i].isExpired());
			assertArrayEquals(expected[i].getData(), actual[i].getData());
		}
	}

	@Test
	void messageRoundTrip() throws IOException {
		ExtEventMessageSerializer serializer = allFieldTypes();
		Object[] header = {true, 42, 7L, 0.5f, 3.75d, "head", null};
		ExtEvent[] events = sampleEvents();

		EventMessage<ExtEvent> copy = serializer.deserialize(serializer.serialize(message(header, events)));
		assertArrayEquals(header, copy.header);
		assertEventsEqual(events, copy.events);

		// A null header and a null event array both come back as null, not as empty arrays.
		copy = serializer.deserialize(serializer.serialize(message(null, null)));
		assertNull(copy.header);
		assertNull(copy.events);
	}

	@Test
	void replacedEventSerializerWritesAndReads() throws IOException {
		ExtEventMessageSerializer serializer = ExtEventMessageSerializer.builder()
				.addHeaderFieldType(FieldType.INT)
				.addEventFieldType(FieldType.INT)
				.build();
		// The serializer is replaced after build. The event data here is a STRING and a LONG,
		// matching the replacement rather than the INT given to the builder.
		serializer.setEventSerializer(ExternalEventSerializer.builder()
				.addDataFieldType(FieldType.STRING)
				.addDataFieldType(FieldType.LONG)
				.build());
		ExtEvent[] events = {event(5L, false, "replaced", 9L)};

		EventMessage<ExtEvent> copy = serializer.deserialize(serializer.serialize(message(new Object[] {1}, events)));
		assertArrayEquals(new Object[] {1}, copy.header);
		assertEventsEqual(events, copy.events);
	}

	@Test
	void javaSerializedSerializerWorksAsTheOriginal() throws IOException, ClassNotFoundException {
		ExtEventMessageSerializer original = allFieldTypes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(original);
		}
		ExtEventMessageSerializer restored;
		// The serializer is restored with Java serialization. The restored copy must write the
		// same bytes as the original and read the original's output.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			restored = (ExtEventMessageSerializer) ois.readObject();
		}

		EventMessage<ExtEvent> message = message(new Object[] {false, 1, 2L, 3f, 4d, "h", "object"}, sampleEvents());
		byte[] bytes = original.serialize(message);
		assertArrayEquals(bytes, restored.serialize(message));
		assertEventsEqual(message.events, restored.deserialize(bytes).events);
	}

	@Test
	void damagedMessagesThrowIOException() throws IOException {
		// There are no header fields, and the single event's OBJECT value is an empty byte array.
		ExtEventMessageSerializer serializer = ExtEventMessageSerializer.builder()
				.addEventFieldType(FieldType.STRING)
				.addEventFieldType(FieldType.OBJECT)
				.build();
		// The reader ends at the first bytes written: the length of the last event's OBJECT value.
		byte[] bytes = serializer.serialize(message(null, new ExtEvent[] {event(1L, false, "text", new byte[0])}));

		// Dropping the first byte removes part of the last value the reader reaches, so the input
		// runs out.
		byte[] cut = Arrays.copyOfRange(bytes, 1, bytes.length);
		assertThrows(IOException.class, () -> serializer.deserialize(cut));

		// Four 0xFF bytes form the int -1 whichever way they are ordered, so the OBJECT length
		// read is -1 and is rejected.
		Arrays.fill(bytes, 0, 4, (byte) -1);
		IOException e = assertThrows(IOException.class, () -> serializer.deserialize(bytes));
		assertEquals("Invalid object length: -1", e.getMessage());
	}
}
