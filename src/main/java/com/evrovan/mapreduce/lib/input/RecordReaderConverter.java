/*
 * Adapts one kind of Hadoop input to a shared form: it supplies the input format and split class,
 * and copies each record's key into a MultiTypeWritableComparable and its value into a
 * BytesWritable.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.mapred.MultiTypeWritableComparable;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;

public interface RecordReaderConverter {

	public InputFormat getInputFormat();
	public Class<?> getSplitClass();
	public void convertKeyValue(Object realKey, Object realValue,MultiTypeWritableComparable key, BytesWritable value);
	public void convertKey(Object realKey, MultiTypeWritableComparable key);
	public void convertValue(Object realValue, BytesWritable value);
}
