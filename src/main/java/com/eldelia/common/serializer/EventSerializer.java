/*
 * Contract for encoding events of type T, singly or as arrays, to bytes and back, failing with
 * IOException.
 */
package com.eldelia.common.serializer;

import java.io.IOException;
import java.io.Serializable;

public interface EventSerializer<T> extends Serializable {
	public byte[] serializeArray(T[] events) throws IOException;
	public byte[] serialize(T event)throws IOException ;
	
	public T[] deserializeArray(byte[] eventsBytes) throws IOException;
	public T deserialize(byte[] eventBytes) throws IOException;
}
