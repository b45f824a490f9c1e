/*
 * Encodes ExtEvent objects as a timestamp, an expired flag and a data record whose layout comes
 * from the Builder's FieldType list, singly or as a counted array. The byte[] methods wrap the
 * stream methods in fresh Reversed streams. ExtEventMessageSerializer calls the stream methods
 * directly to embed event arrays in a message. Each event is written field by field in the mirror
 * of the order deserialize reads it.
 */
package com.eldelia.common.serializer.impl;

import com.eldelia.common.event.ExtEvent;
import com.eldelia.common.serializer.EventSerializer;
import com.eldelia.common.serializer.FieldIndicator;
import com.eldelia.common.serializer.FieldType;
import com.eldelia.common.serializer.PrimitiveObjectArraySerializer;
import com.eldelia.common.serializer.ReversedByteArrayInputStream;
import com.eldelia.common.serializer.ReversedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalEventSerializer implements EventSerializer<ExtEvent> {

	private PrimitiveObjectArraySerializer dataSerializer;
	private int initialCapacity;
	
	private ExternalEventSerializer(PrimitiveObjectArraySerializer dataSerializer) {
		this.dataSerializer = dataSerializer;
		// extra room for the long timestamp, the boolean expired status and their indicators
		this.initialCapacity = dataSerializer.getInitialCapacity() + 11;   		
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	// restores an OBJECT field value from its Kryo bytes
	public static <T> T recover(Object object, Class<T> type) {
		return PrimitiveObjectArraySerializer.recover(object, type);
	}

    @Override
    public byte[] serializeArray(ExtEvent[] events) throws IOException {
    	// events must not be null; its length times the per-event estimate presizes the buffer,
    	// for example 10 events with one INT field give 10 * (5+11) = 160 bytes.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(initialCapacity * events.length);
    	ReversedDataOutputStream dos = new ReversedDataOutputStream(bos);
    	
    	serializeArray(dos, events);
    	
		dos.flush();
		byte[] serialized = bos.toByteArray();
		
		dos.close();
		
    	return serialized;
    }
    
    void serializeArray(ReversedDataOutputStream dos, ExtEvent[] events) throws IOException {
    	// Events go last to first and the count goes last, so the reader gets the count first and
    	// then the events in their original order. A null element writes a single NULL indicator
    	// and reads back as null.
    	for (int i = events.length-1; i >= 0; i--) {
    		serialize(dos, events[i]);
    	}
    	
    	dos.writeInt(events.length);  // arr length
    }
    
    @Override
    public byte[] serialize(ExtEvent event) throws IOException {   	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(initialCapacity);
    	ReversedDataOutputStream dos = new ReversedDataOutputStream(bos);
    	
    	serialize(dos, event);
    	
		dos.flush();
		byte[] serialized = bos.toByteArray();
		
		dos.close();
		
    	return serialized;
    }

	/**
	 * The write order is data, expired flag, its indicator, timestamp, its indicator, then the
	 * event's own NOTNULL; deserialize consumes them in exactly the opposite order.
	 */
	public void serialize(ReversedDataOutputStream dos, ExtEvent event) throws IOException {
    	if (event == null) {
    		dos.writeByte(FieldIndicator.NULL);
    		return;
    	}
    	
		dataSerializer.serializeData(dos, event.getData());
		
		// expired status
		dos.writeBoolean(event.isExpired());
		dos.writeByte(FieldIndicator.NOTNULL);  // indicator not null for the previous field
		
		// timestamp
		dos.writeLong(event.getTimestamp());
		dos.writeByte(FieldIndicator.NOTNULL);  // indicator not null for the previous field

		dos.writeByte(FieldIndicator.NOTNULL);  // indicator not null for this field
	}
	
	@Override
	public ExtEvent[] deserializeArray(byte[] eventsBytes) throws IOException {
    	DataInputStream dis = new DataInputStream(new ReversedByteArrayInputStream(eventsBytes));
    	
    	ExtEvent[] events = deserializeArray(dis);
    	
    	dis.close();
    	return events;
	} 
	
	 ExtEvent[] deserializeArray(DataInputStream dis) throws IOException {
		// A negative count fails at once. The list grows as events are read rather than being
		// presized from the count, so a large bogus count ends in EOFException instead of a large
		// allocation.
		int eventArrayLength = dis.readInt();
		if (eventArrayLength < 0) {
			throw new IOException("Invalid event array length: " + eventArrayLength);
		}
		List<ExtEvent> events = new ArrayList<>();
		for (int i = 0; i < eventArrayLength; i++) {
			events.add(deserialize(dis));
		}
		return events.toArray(new ExtEvent[0]);
	}

    
	@Override
	public ExtEvent deserialize(byte[] eventBytes) throws IOException {
    	DataInputStream dis = new DataInputStream(new ReversedByteArrayInputStream(eventBytes));
    	
    	ExtEvent event = deserialize(dis);
    	
    	dis.close();
		return event;
	}
	
	public ExtEvent deserialize(DataInputStream dis) throws IOException {
		// Only NULL marks a missing event; any other byte is treated as present.
		if (dis.readByte() == FieldIndicator.NULL) {
			return null;
		}
		
		// timestamp
		dis.readByte();  // skip the indicator of the timestamp
		long timestamp = dis.readLong();
		
		// expired status
		boolean isExpired;
		dis.readByte();  // skip the indicator of the expired status
		isExpired = dis.readBoolean();
		
		// data
		Object[] data = dataSerializer.deserializeData(dis);
		
		// The expired flag is set after construction because the constructor used takes only
		// timestamp and data.
		ExtEvent event = new ExtEvent(timestamp, data);
		event.setIsExpired(isExpired); // set expired status
		return event;
	}
	
	public static class Builder {
		private List<FieldType> fieldTypeList = new ArrayList<>();
		
		public Builder addDataFieldType(FieldType type) {
			fieldTypeList.add(type);
			return this;
		}

		/**
		 * Each build creates a new data serializer from the current list, so the order of
		 * addDataFieldType calls fixes the event layout.
		 */
		public ExternalEventSerializer build() {
			PrimitiveObjectArraySerializer.Builder dataSerializerBuilder = new PrimitiveObjectArraySerializer.Builder();
			fieldTypeList.forEach(fieldType -> dataSerializerBuilder.addElementFieldType(fieldType));
			
			return new ExternalEventSerializer(dataSerializerBuilder.build());
		}
	}
}
