/*
 * Adapts HBase table rows to the shared converter interface, with a MultiTableInputFormat as input
 * and TableSplit as the split class. Row keys pass through as the raw bytes of the
 * ImmutableBytesWritable, and a row's value is built by joining the values of all its cells.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.ByteArrayOutputStream;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;

public class TableRecordReaderConverter implements RecordReaderConverter {

	/**
	 * Created once per converter, so every getInputFormat call returns the same instance.
	 */
	private InputFormat inputFormat_ = new MultiTableInputFormat();
	@Override
	public InputFormat getInputFormat() {
		return inputFormat_;
	}
	
	@Override
	public Class<?> getSplitClass() {
		System.out.println("tableSplit");
		return TableSplit.class;
	}

	@Override
	public void convertKeyValue(Object realKey, Object realValue, MultiTypeWritableComparable key, BytesWritable value) {
		byte[] keyBytes = ((ImmutableBytesWritable)realKey).get();
		key.setRealBytes(keyBytes);
		Result result = (Result)realValue;
		// Cell values are appended in the order raw() returns them, with no separators or lengths,
		// so values "ab" and "c" become "abc" and the cell boundaries cannot be recovered from the
		// result.
		KeyValue[] kvList = result.raw();
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		for(KeyValue kvItem : kvList) {
			byteBuffer.write(kvItem.getValue(), 0, kvItem.getValue().length);
		}
		byte[] retArray = byteBuffer.toByteArray();
		// BytesWritable.set copies the bytes, so nothing refers to the stream's array afterwards.
		value.set(retArray, 0, retArray.length);
	}

	@Override
	public void convertKey(Object realKey, MultiTypeWritableComparable key) {
		byte[] keyBytes = ((ImmutableBytesWritable)realKey).get();
		key.setRealBytes(keyBytes);
	}

	@Override
	public void convertValue(Object realValue, BytesWritable value) {
		
		// Same joining of cell values as convertKeyValue, applied to the value alone.
		Result result = (Result)realValue;
		KeyValue[] kvList = result.raw();
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		for(KeyValue kvItem : kvList) {
			byteBuffer.write(kvItem.getValue(), 0, kvItem.getValue().length);
		}
		byte[] retArray = byteBuffer.toByteArray();
		value.set(retArray, 0, retArray.length);
	}
}
