/*
 * A Writable record that bundles an array of location strings, an array of HRegionInfo and a
 * maximum file size limit. write emits each array as a count followed by its items, using -1 for a
 * null array, and then the limit. readFields must read the fields back in that same order.
 */
package com.evrovan.hbase.tool.merge;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class MergePlan implements Writable {

	String[] locations;
	HRegionInfo[] regionInfos;
	long maxFileSizeLimit;

	public long getMaxFileSizeLimit() {
		return maxFileSizeLimit;
	}

	public void setMaxFileSizeLimit(long maxFileSizeLimit) {
		this.maxFileSizeLimit = maxFileSizeLimit;
	}

	public long getLength() throws IOException, InterruptedException {
		return 0;
	}

	public String[] getLocations() throws IOException, InterruptedException {
		return this.locations;
	}

	public HRegionInfo[] getRegionInfos() {
		return regionInfos;
	}

	public void setLocations(String[] locations) {
		this.locations = locations;
	}

	public void setRegionInfos(HRegionInfo[] infos) {
		this.regionInfos = infos;
	}

	public void readFields(DataInput in) throws IOException {
		int length = in.readInt();
		// A negative count restores null, and the loop below then runs zero times because length
		// is below 0.
		if (length < 0) {
			this.locations = null;
		} else {
			this.locations = new String[length];
		}

		for (int i = 0; i < length; i++) {
			locations[i] = Bytes.toString(Bytes.readByteArray(in));
		}

		length = in.readInt();
		if (length < 0) {
			this.regionInfos = null;
		} else {
			this.regionInfos = new HRegionInfo[length];
		}

		for (int i = 0; i < length; i++) {
			// Each HRegionInfo is created empty and then filled from the stream.
			this.regionInfos[i] = new HRegionInfo();
			this.regionInfos[i].readFields(in);
		}

		// Read last because write emits the limit after both arrays.
		this.maxFileSizeLimit = in.readLong();
	}

	public void write(DataOutput out) throws IOException {
		if (this.locations != null) {
			out.writeInt(locations.length);
			for (int i = 0; i < locations.length; i++) {
				Bytes.writeByteArray(out, Bytes.toBytes(locations[i]));
			}
		} else {
			out.writeInt(-1);
		}

		if (this.regionInfos != null) {
			out.writeInt(regionInfos.length);
			for (int i = 0; i < regionInfos.length; i++) {
				this.regionInfos[i].write(out);
			}
		} else {
			out.writeInt(-1);
		}

		out.writeLong(maxFileSizeLimit);
	}
}
