/*
 * Tests ExternalEventSerializer on its own, with one data field per FieldType, reusing
 * sampleEvents and assertEventsEqual from ExtEventMessageSerializerTest. The single form
 * round-trips one event and a null event. The array form round-trips arrays containing null
 * entries as well as an empty array. An array whose count bytes hold a negative number is rejected
 * with an IOException.
 */
package com.eldelia.common.serializer.impl;

import static com.eldelia.common.serializer.impl.ExtEventMessageSerializerTest.assertEventsEqual;
import static com.eldelia.common.serializer.impl.ExtEventMessageSerializerTest.sampleEvents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eldelia.common.event.ExtEvent;
import com.eldelia.common.serializer.FieldType;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The single and array forms of the event serializer.
 */
public class ExternalEventSerializerTest {

	static ExternalEventSerializer allFieldTypes() {
		ExternalEventSerializer.Builder builder = ExternalEventSerializer.builder();
		for (FieldType type : FieldType.values()) {
			builder.addDataFieldType(type);
		}
		return builder.build();
	}

	@Test
	void singleForm() throws IOException {
		ExternalEventSerializer serializer = allFieldTypes();
		ExtEvent event = sampleEvents()[0];

		assertEventsEqual(new ExtEvent[] {event}, new ExtEvent[] {serializer.deserialize(serializer.serialize(event))});
		// The cast selects the single-event overload for null, and null comes back.
		assertNull(serializer.deserialize(serializer.serialize((ExtEvent) null)));
	}

	@Test
	void arrayForm() throws IOException {
		ExternalEventSerializer serializer = allFieldTypes();
		ExtEvent[] events = sampleEvents();

		assertEventsEqual(events, serializer.deserializeArray(serializer.serializeArray(events)));
		// An empty array comes back with length 0, not as null.
		assertEquals(0, serializer.deserializeArray(serializer.serializeArray(new ExtEvent[0])).length);
	}

	@Test
	void negativeEventCountThrowsIOException() {
		IOException e = assertThrows(IOException.class,
				() -> allFieldTypes().deserializeArray(new byte[] {-1, -1, -1, -1}));
		assertEquals("Invalid event array length: -1", e.getMessage());
	}
}
