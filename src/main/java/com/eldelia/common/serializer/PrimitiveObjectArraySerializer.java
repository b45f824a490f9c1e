/*
 * Encodes a fixed-layout Object[] of primitives, strings and arbitrary objects to a stream and
 * reads it back. The Builder turns an ordered FieldType list into one writer and one reader per
 * field. Index i in both lists describes the same field, so a record must be read by a serializer
 * built from the same types in the same order. Each field is a one-byte indicator plus its value.
 * OBJECT values other than byte[] go through a per-thread Kryo and come back as raw bytes that
 * recover decodes.
 */
package com.eldelia.common.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class PrimitiveObjectArraySerializer implements Serializable {

	/**
	 * This is the estimated size of one encoded record; ExternalEventSerializer adds its own fixed
	 * part to presize buffers.
	 */
	private int initialCapacity;
	private List<BiConsumerThrowable<ReversedDataOutputStream, Object>> dataFieldSerializerList;
	private List<FunctionThrowable<DataInputStream, Object>> dataFieldDeserializerList;
	
	/**
	 * Each thread lazily gets its own Kryo, Output and Input, so concurrent callers never share
	 * one; being static, these holders are not part of the class's Java-serialized form.
	 */
	private static ThreadLocal<Kryo> kryos = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            return new Kryo();
        };
	}; 
	
	private static ThreadLocal<Output> kryoOutputs = new ThreadLocal<Output>() {
        @Override
        protected Output initialValue() {
        	// The Output starts at 100 bytes and may grow up to Integer.MAX_VALUE, so large
        	// objects still fit the reused per-thread Output.
        	return new Output(100, Integer.MAX_VALUE);
        };
	}; 
	
	private static ThreadLocal<Input> kryoInputs = new ThreadLocal<Input>() {
        @Override
        protected Input initialValue() {
        	return new Input();
        };
	}; 
	
	private PrimitiveObjectArraySerializer(
			int initialCapacity, 
			List<BiConsumerThrowable<ReversedDataOutputStream, Object>> dataFieldSerializerList,
			List<FunctionThrowable<DataInputStream, Object>> dataFieldDeserializerList) {
		this.initialCapacity = initialCapacity;
		this.dataFieldSerializerList = dataFieldSerializerList;
		this.dataFieldDeserializerList = dataFieldDeserializerList;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * The argument must be the byte[] that deserializeData returned for an OBJECT field, or the
	 * cast fails. The thread's reused Input is rewound and pointed at it before Kryo reads an
	 * instance of type. Raw byte[] field values were never Kryo-encoded, so they are used as-is
	 * rather than passed here.
	 */
	public static <T> T recover(Object object, Class<T> type) {
		byte[] bytes = (byte[])object;
		final Kryo kryo = kryos.get();
		Input kryoInput = kryoInputs.get();
		kryoInput.rewind();
		kryoInput.setBuffer(bytes); 
		return kryo.readObject(kryoInput, type);
	}
	
	public int getInitialCapacity() {
		return this.initialCapacity;
	}
	
	// reads the given number of bytes, growing the buffer only as the bytes actually arrive
	private static byte[] readObjectBytes(DataInputStream dis, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid object length: " + length);
		}
		final int chunkSize = 8192;
		// Small lengths are allocated exactly at once; for example, 100 gives a 100-byte array
		// filled by readFully, and 0 gives an empty one.
		if (length <= chunkSize) {
			byte[] bytes = new byte[length];
			dis.readFully(bytes);
			return bytes;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int remaining = length;
		// read may return fewer bytes than asked, so the loop counts down remaining; for example,
		// 20000 arrives as at most 8192, 8192 and 3616 bytes, or in more passes if the stream
		// hands back less.
		while (remaining > 0) {
			int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Fields go from last to first, each value before its indicator, which is the mirror of
	 * deserializeData reading indicator then value from the first field on. The count comes from
	 * the built writers, not data.length, so data needs at least that many elements and extras are
	 * ignored. A wrongly boxed value, such as an Integer in a LONG slot, fails its cast.
	 */
	public void serializeData(ReversedDataOutputStream dos, Object[] data) throws IOException {
		for (int i = dataFieldSerializerList.size()-1; i >= 0 ; i--) {
			Object o = data[i];
			// A null value writes only the NULL indicator with no value bytes, so the reader skips
			// the value step too.
			if (o == null) {
				dos.writeByte(FieldIndicator.NULL);
				continue;
			}
			
			BiConsumerThrowable<ReversedDataOutputStream, Object> acceptFunction = dataFieldSerializerList.get(i);
			acceptFunction.acceptThrowable(dos, data[i]);
			dos.writeByte(FieldIndicator.NOTNULL);
		}
	}
	
	/**
	 * Any indicator other than NULL counts as present. Errors from a field reader arrive as the
	 * IOException that it throws.
	 */
	public Object[] deserializeData(DataInputStream dis) throws IOException {
		Object[] data = new Object[dataFieldDeserializerList.size()];
		
		for (int i = 0; i < dataFieldDeserializerList.size(); i++) {
			// The indicator is read first because the writer put it after the value.
			final byte indicator = dis.readByte();
			if (indicator == FieldIndicator.NULL) {
				data[i] = null;
				continue;
			}
			
			FunctionThrowable<DataInputStream, Object> applyFunction = dataFieldDeserializerList.get(i);
			data[i] = applyFunction.applyThrowable(dis);
		}
		
		return data;
	}

	/**
	 * Each build turns the current type list into a new serializer, so the builder can be extended
	 * and built again.
	 */
	public static class Builder implements Serializable {
		private List<FieldType> fieldTypeList = new ArrayList<>(); 
		private int sizeEstimated = 0;
		
		public Builder addElementFieldType(FieldType type) {
			fieldTypeList.add(type);
			return this;
		}
		
		public PrimitiveObjectArraySerializer build() {
			int innerInitialCapacity = estimateInitialCapacity(fieldTypeList);
			List<BiConsumerThrowable<ReversedDataOutputStream, Object>> innerFieldSerializerList = new ArrayList<>();
			List<FunctionThrowable<DataInputStream, Object>> innerFieldDeserializerList = new ArrayList<>();
			
	        // Writer and reader at each index are made from the same type, keeping them paired on
	        // one field.
	        for (int i = 0; i < fieldTypeList.size(); i++) {
	        	FieldType type = fieldTypeList.get(i);
	        	innerFieldSerializerList.add(createFieldSerializer(type));
	        	innerFieldDeserializerList.add(createFieldDeserializer(type));
	        }
			
			return new PrimitiveObjectArraySerializer(innerInitialCapacity, innerFieldSerializerList, innerFieldDeserializerList);			
		}
		
		// estimated bytes per field, including the null indicator
		private int estimateInitialCapacity(List<FieldType> fieldTypeList) {
			// Fixed sizes are the value width plus one indicator byte (INT 4+1, LONG 8+1, BOOL
			// 1+1), while STRING and OBJECT take a flat 20; for example, INT, STRING, LONG gives
			// 5+20+9 = 34.
			return fieldTypeList.stream().mapToInt(fieldType -> {
				switch(fieldType) {
				case BOOL:
					return 2;
				case INT:
					return 5;
				case LONG:
					return 9;
				case FLOAT:
					return 5;
				case DOUBLE:
					return 9;
				case STRING:
					return 20;
				case OBJECT:
					return 20;
				}
				// Every constant returns inside the switch; this line only satisfies the compiler.
				return 0;
			}).sum();
		}
		
		private BiConsumerThrowable<ReversedDataOutputStream, Object> createFieldSerializer(FieldType type) {
			BiConsumerThrowable<ReversedDataOutputStream, Object> biConsumer = null;
			
        	switch(type) {
        	case BOOL:
        		biConsumer = (dos, o) -> {dos.writeBoolean((Boolean)o);};
        		break;
        	case INT:
        		biConsumer = (dos, o) -> {dos.writeInt((Integer)o);};
        		break;
        	case LONG:
        		biConsumer = (dos, o) -> {dos.writeLong((Long)o);};
        		break;
        	case FLOAT:
        		biConsumer = (dos, o) -> {dos.writeFloat((Float)o);};
        		break;
        	case DOUBLE:
        		biConsumer = (dos, o) -> {dos.writeDouble((Double)o);};
        		break;
        	case STRING:
        		biConsumer = (dos, o) -> {dos.writeUTF((String)o);};
        		break;
        	case OBJECT:
            	biConsumer = (dos, o) -> 
            	{
        			// byte[] values skip Kryo and read back as the same kind of byte[] an encoded
        			// object yields, so only the caller knows whether a result needs recover.
        			if (o instanceof byte[]) {
        				byte[] bytes = (byte[])o;
        				dos.write(bytes, 0, bytes.length);
        				dos.writeInt(bytes.length);  // the length, read ahead of the object bytes
        			}
        			else {
        				final Kryo kryo = kryos.get();
        				Output kryoOutput = kryoOutputs.get();
        				// The reused Output is cleared so the previous object's bytes don't lead
        				// this one.
        				kryoOutput.clear();
        				
        				kryo.writeObject(kryoOutput, o);
        				kryoOutput.flush();
        				
        				byte[] objectBytes = kryoOutput.toBytes();
        				dos.write(objectBytes, 0, objectBytes.length);
        				dos.writeInt(objectBytes.length);  // the length, read ahead of the object bytes
        			}
            	};
        		break;
        	}
			return biConsumer;
		}
		
		private FunctionThrowable<DataInputStream, Object> createFieldDeserializer(FieldType type) {
			FunctionThrowable<DataInputStream, Object> function = null;
			
        	switch(type) {
        	case BOOL:
        		function = dis -> {return dis.readBoolean();};
        		break;
        	case INT:
        		function = dis -> {return dis.readInt();};
        		break;
        	case LONG:
        		function = dis -> {return dis.readLong();};
        		break;
        	case FLOAT:
        		function = dis -> {return dis.readFloat();};
        		break;
        	case DOUBLE:
        		function = dis -> {return dis.readDouble();};
        		break;
        	case STRING:
        		function = dis -> {return dis.readUTF();};
        		break;
        	case OBJECT:
        		// object deserializer, returns the raw bytes (see recover)
        		function = dis -> {			         			
         			// readObjectBytes rejects a negative length and allocates only as bytes
         			// arrive, so a huge length ends in EOFException rather than one large
         			// allocation.
         			final int objectBytesLength = dis.readInt();
         			return readObjectBytes(dis, objectBytesLength);
        		};
        		break;
        	}
			return function;
		}
	}
	
	/**
	 * accept wraps exceptions in RuntimeException so a writer fits where a plain BiConsumer is
	 * expected; serializeData calls acceptThrowable and so sees the IOException itself. Extending
	 * Serializable keeps the Builder's lambdas serializable.
	 */
	@FunctionalInterface
	public interface BiConsumerThrowable<T, U> extends BiConsumer<T, U>, Serializable { 
	      
        @Override
        default void accept(T t, U u) {
            try {
            	acceptThrowable(t, u);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
	      
        void acceptThrowable(T t, U u) throws IOException;
	}
		
	/**
	 * apply prints the stack trace and then wraps the exception; deserializeData uses
	 * applyThrowable and bypasses both.
	 */
	@FunctionalInterface
	public interface FunctionThrowable<T, R> extends Function<T, R>, Serializable { 
        @Override
        default R apply(T t) {
            try {
            	return applyThrowable(t);
            } catch(Exception e) {
            	e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        
        R applyThrowable(T t) throws IOException;
	}
	
}
