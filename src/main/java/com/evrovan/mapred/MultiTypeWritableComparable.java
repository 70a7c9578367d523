/*
 * Holds a byte payload plus a one-byte type tag as a Hadoop key. The serialized form used by write
 * and readFields is the type byte, an int length, then the payload. The byte view from getBytes
 * and getLength puts the tag after the payload, so the comparison inherited from BinaryComparable
 * meets payload bytes before the tag.
 */
package com.evrovan.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.WritableComparable;

public class MultiTypeWritableComparable extends BinaryComparable implements WritableComparable<BinaryComparable>{
	
	byte type;
	byte[] value;
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public byte getType() {
		return type;
	}

	public void setRealBytes(byte[] value) {
		this.value = value;	
	}
	
	
	/**
	 * Copies the slice into a fresh array, unlike setRealBytes, which keeps the caller's array;
	 * the type is left unchanged.
	 */
	public void set(byte[] newData, int offset, int length) {
		value = new byte[length];
	    System.arraycopy(newData, offset, value, 0, length);
	}
	
	public byte[] getRealBytes() {
		return value;
	}
	
	/**
	 * Builds a new array on each call, tag last. For example, value {1,2} with type 5 gives
	 * {1,2,5}, and getLength reports 3. The value must be non-null.
	 */
	public byte[] getBytes() {
		byte combineBytes[] = new byte[value.length + 1];
		System.arraycopy(value, 0, combineBytes, 0, value.length);
		combineBytes[value.length] = type;
		return combineBytes;
	}

	public int getLength() {
		return value.length + 1;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		type = in.readByte();
		int size = in.readInt();
		// A non-positive length becomes an empty payload. Since write emits 0 for a null payload,
		// a null comes back as empty.
		if(size <= 0) {
			value = new byte[0];
			return;
		}
		value = new byte[size];
		in.readFully(value);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(type);
		if(value == null || value.length == 0) {
			out.writeInt(0);
			return;
		}
		out.writeInt(value.length);
		out.write(value);
	}

}
