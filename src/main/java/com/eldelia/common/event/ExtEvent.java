package com.eldelia.common.event;

/**
 * An event: a timestamp, an expired flag and its data fields, one per field type of the event
 * serializer. A new event is not expired.
 */
public class ExtEvent {
	private long timestamp;
	private Object[] data;
	private boolean isExpired;

	public ExtEvent(long timestamp, Object[] data) {
		this.timestamp = timestamp;
		this.data = data;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Object[] getData() {
		return this.data;
	}

	public boolean isExpired() {
		return this.isExpired;
	}

	public void setIsExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}
}
