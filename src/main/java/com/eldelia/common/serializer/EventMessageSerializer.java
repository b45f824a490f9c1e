/*
 * Contract for turning an EventMessage of T into bytes and back, with failures reported as
 * IOException.
 */
package com.eldelia.common.serializer;

import com.eldelia.common.event.EventMessage;

import java.io.IOException;
import java.io.Serializable;

public interface EventMessageSerializer<T> extends Serializable {
	public byte[] serialize(EventMessage<T> eventMessage) throws IOException;
	public EventMessage<T> deserialize(byte[] eventMessageBytes) throws IOException;
}
