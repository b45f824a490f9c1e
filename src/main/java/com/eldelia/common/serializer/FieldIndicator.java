/*
 * Marker bytes recording whether a written field's value is null.
 */
package com.eldelia.common.serializer;

public class FieldIndicator {
	public static final byte NULL = -1;
	public static final byte NOTNULL = 1;
}
