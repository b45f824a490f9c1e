/*
 * Encodes an EventMessage of ExtEvent as a header record plus an event array. The header goes to a
 * PrimitiveObjectArraySerializer and the events to an ExternalEventSerializer, both built from
 * field types collected by the Builder. Writing puts events then header, each followed by its
 * indicator. Reading takes the header indicator and header, then the events indicator and events,
 * the mirror order.
 */
package com.eldelia.common.serializer.impl;

import com.eldelia.common.event.EventMessage;
import com.eldelia.common.event.ExtEvent;
import com.eldelia.common.serializer.EventMessageSerializer;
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

public class ExtEventMessageSerializer implements EventMessageSerializer<ExtEvent> {

	private PrimitiveObjectArraySerializer headerSerializer;
	private ExternalEventSerializer eventSerializer;
	
	private ExtEventMessageSerializer(
			PrimitiveObjectArraySerializer headerSerializer,
			ExternalEventSerializer eventSerializer) {
		this.headerSerializer = headerSerializer;
		this.eventSerializer = eventSerializer;
	}
	
	public static Builder builder() {
		return new Builder();
	}
			
    @Override
    public byte[] serialize(EventMessage<ExtEvent> eventMessage) throws IOException {   	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	ReversedDataOutputStream dos = new ReversedDataOutputStream(bos);
    	
    	serialize(dos, eventMessage);
    	
		// Flushing before toByteArray puts any bytes dos still holds into the result.
		dos.flush();
		byte[] serialized = bos.toByteArray();
		
		dos.close();
		
    	return serialized;
    }
    
    public void serialize(ReversedDataOutputStream dos, EventMessage<ExtEvent> eventMessage) throws IOException {
		// A null part writes only its NULL indicator; a present part writes its body and then
		// NOTNULL, so the reader sees each indicator before its body.
		if (eventMessage.events == null) {
			dos.writeByte(FieldIndicator.NULL);
		}
		else {
			eventSerializer.serializeArray(dos, eventMessage.events);
			dos.writeByte(FieldIndicator.NOTNULL);
		}
		
		if (eventMessage.header == null) {
			dos.writeByte(FieldIndicator.NULL);
		}
		else {
			headerSerializer.serializeData(dos, eventMessage.header);
			dos.writeByte(FieldIndicator.NOTNULL);
		}
    }

	@Override
	public EventMessage<ExtEvent> deserialize(byte[] eventMessageBytes) throws IOException {
    	DataInputStream dis = new DataInputStream(new ReversedByteArrayInputStream(eventMessageBytes));
    	
    	EventMessage<ExtEvent> eventMessage = deserialize(dis);
    	
    	dis.close();
    	return eventMessage;
	}
	
	public EventMessage<ExtEvent> deserialize(DataInputStream dis) throws IOException {
    	EventMessage<ExtEvent> eventMessage = new EventMessage<>();
    	
    	// Only NOTNULL reads the header; NULL or any other byte leaves it null and goes on, unlike
    	// the per-field indicators, where anything but NULL counts as present.
    	if ( dis.readByte() == FieldIndicator.NOTNULL ) {
    		eventMessage.header = headerSerializer.deserializeData(dis);
    	}
    	
    	if ( dis.readByte() == FieldIndicator.NOTNULL ) {
    		eventMessage.events = eventSerializer.deserializeArray(dis);
    	}
    	
    	return eventMessage;
	}
	
	public static class Builder {
		private List<FieldType> headerFieldTypeList = new ArrayList<>();
		/**
		 * Event field types go straight into this builder, while header types are only collected
		 * and handed to a fresh PrimitiveObjectArraySerializer builder at build time.
		 */
		private ExternalEventSerializer.Builder eventSerializerBuilder = ExternalEventSerializer.builder();
		
		public Builder addHeaderFieldType(FieldType type) {
			headerFieldTypeList.add(type);
			return this;
		}
		
		public Builder addEventFieldType(FieldType type) {
			eventSerializerBuilder.addDataFieldType(type);
			return this;
		}
		
		public ExtEventMessageSerializer build() {
			PrimitiveObjectArraySerializer.Builder headerSerializerBuilder = new PrimitiveObjectArraySerializer.Builder();
			headerFieldTypeList.forEach(fieldType -> headerSerializerBuilder.addElementFieldType(fieldType));
			
			return new ExtEventMessageSerializer(headerSerializerBuilder.build(), eventSerializerBuilder.build());
		}
	}

	/**
	 * This replaces only the event serializer, and the header serializer chosen at build stays. A
	 * replacement must therefore match the event layout of messages already written.
	 */
	public void setEventSerializer(ExternalEventSerializer eventSerializer) {
		this.eventSerializer = eventSerializer;
	}
}
