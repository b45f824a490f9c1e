/*
 * Carries one message: a header value array plus an array of events.
 */
package com.eldelia.common.event;

public class EventMessage<T> {
	public Object[] header;
	public T[] events;
}
