/*
 * Builds a serializer whose header holds a string and an int and whose events hold a string, a
 * double and an object, then packs one event per command-line argument into a message. It
 * serializes the message, reads it back and prints the header and each event's timestamp, expired
 * flag and fields. The object field must go through ExternalEventSerializer.recover before it can
 * be used as an ArrayList.
 */
import com.eldelia.common.event.EventMessage;
import com.eldelia.common.event.ExtEvent;
import com.eldelia.common.serializer.FieldType;
import com.eldelia.common.serializer.impl.ExtEventMessageSerializer;
import com.eldelia.common.serializer.impl.ExternalEventSerializer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends one event per word given through an ExtEventMessageSerializer and prints what comes back.
 */
public class EventMessageExample {

	public static void main(String[] args) throws Exception {
		// The order of the field types must match the order of values in the arrays below: the
		// header {"words", args.length} fits STRING then INT.
		ExtEventMessageSerializer serializer = ExtEventMessageSerializer.builder()
				.addHeaderFieldType(FieldType.STRING)
				.addHeaderFieldType(FieldType.INT)
				.addEventFieldType(FieldType.STRING)
				.addEventFieldType(FieldType.DOUBLE)
				.addEventFieldType(FieldType.OBJECT)
				.build();

		EventMessage<ExtEvent> message = new EventMessage<>();
		message.header = new Object[] {"words", args.length};
		message.events = new ExtEvent[args.length];
		for (int i = 0; i < args.length; i++) {
			String word = args[i];
			// Dividing by 2.0 yields a Double for the DOUBLE field, so "hello" gives 2.5.
			// split("") cuts the word into one-letter strings, so "hello" becomes [h, e, l, l, o].
			message.events[i] = new ExtEvent(System.currentTimeMillis(),
					new Object[] {word, word.length() / 2.0, new ArrayList<>(Arrays.asList(word.split("")))});
			// Odd positions are marked expired so that both flag values are carried through the
			// round trip.
			message.events[i].setIsExpired(i % 2 == 1);
		}

		byte[] bytes = serializer.serialize(message);
		System.out.println("serialized: " + bytes.length + " bytes");

		EventMessage<ExtEvent> received = serializer.deserialize(bytes);
		System.out.println("header: " + Arrays.toString(received.header));
		System.out.println("events: " + received.events.length);
		for (ExtEvent event : received.events) {
			Object[] data = event.getData();
			System.out.println("timestamp=" + event.getTimestamp() + " expired=" + event.isExpired()
					+ " word=" + data[0] + " half length=" + data[1]
					+ " letters=" + ExternalEventSerializer.recover(data[2], ArrayList.class));
		}
	}
}
