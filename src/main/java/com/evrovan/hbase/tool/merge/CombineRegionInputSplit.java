/*
 * A MapReduce input split that carries one host location and a list of MergePlan entries,
 * serialized as a Writable so it can travel to tasks. CombineRegionRecordReader reads the list
 * directly from the splits field and hands out one plan per record.
 */
package com.evrovan.hbase.tool.merge;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class CombineRegionInputSplit extends InputSplit implements Writable {
	String location;
	List<MergePlan> splits;

	@Override
	public long getLength() throws IOException, InterruptedException {
		return 0;
	}

	@Override
	public String[] getLocations() throws IOException, InterruptedException {
		return new String[] { this.location };
	}

	@Override
	public void readFields(DataInput in) throws IOException {

		this.location = Bytes.toString(Bytes.readByteArray(in));
		int length = in.readInt();
		// A count of -1, written when the list is null, restores null here rather than an empty
		// list, so write and readFields must keep the same field order.
		if (length >= 0) {
			this.splits = new ArrayList<MergePlan>(length);
			for (int i = 0; i < length; i++) {
				MergePlan p = new MergePlan();
				p.readFields(in);
				this.splits.add(p);
			}
		} else {
			this.splits = null;
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, Bytes.toBytes(this.location));
		if (this.splits != null) {
			out.writeInt(this.splits.size());
			for (MergePlan split : this.splits) {
				split.write(out);
			}
		} else {
			out.writeInt(-1);
		}
	}
}
