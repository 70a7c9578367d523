/*
 * Adapts plain text files to the shared converter interface, with TextInputFormat as input and
 * FileSplit as the split class. The line's byte offset key becomes its 8-byte encoding, and the
 * line's text is copied as the value.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.mapred.MultiTypeWritableComparable;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class TextFileRecordReaderConverter implements RecordReaderConverter {

	int index;
	
	@Override
	public void convertKeyValue(Object realKey, Object realValue,
			MultiTypeWritableComparable key, BytesWritable value) {
		long keyLong = ((LongWritable)realKey).get();
		// Bytes.toBytes writes the long big-endian, so offset 10 becomes seven zero bytes then 10,
		// and non-negative offsets sort bytewise in numeric order.
		byte[] keyBytes = Bytes.toBytes(keyLong);
		key.setRealBytes(keyBytes);
		
		byte[] valueBytes = ((Text)realValue).getBytes();
		// Text.getBytes can return a buffer longer than the line, so only getLength bytes are
		// copied.
		int len = ((Text)realValue).getLength();
		value.set(valueBytes, 0, len);
	}

	@Override
	public void convertKey(Object realKey, MultiTypeWritableComparable key) {
		long keyLong = ((LongWritable)realKey).get();
		byte[] keyBytes = Bytes.toBytes(keyLong);
		key.setRealBytes(keyBytes);
	}

	@Override
	public void convertValue(Object realValue, BytesWritable value) {
		byte[] valueBytes = ((Text)realValue).getBytes();
		int len = ((Text)realValue).getLength();
		value.set(valueBytes, 0, len);
	}

	private TextInputFormat inputFormat_ = new TextInputFormat();
	@Override
	public InputFormat getInputFormat() {
		return inputFormat_;
	}

	@Override
	public Class<?> getSplitClass() {
		System.out.println("FileSplit");
		return FileSplit.class;
	}
}
