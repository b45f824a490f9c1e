/*
 * Kinds of field value the serializers know how to write and read.
 */
package com.eldelia.common.serializer;

public enum FieldType {
	BOOL,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	STRING,
	OBJECT;
}
