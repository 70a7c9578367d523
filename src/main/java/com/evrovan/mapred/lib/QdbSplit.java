/*
 * Carries the QdbScan entries a reader should visit and serializes them for task transfer.
 * readFields rebuilds the array in the same order write emitted it. Hadoop needs the no-argument
 * constructor to create the object before calling readFields. A length of 0 and empty locations
 * give the scheduler no size or locality hint.
 */
package com.evrovan.mapred.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapred.InputSplit;

public class QdbSplit implements InputSplit {

	QdbInputFormat.QdbScan[] qdb_scan = null;

	public QdbSplit(QdbInputFormat.QdbScan[] qdbscan) {
		qdb_scan = qdbscan;
	}
	
	public QdbSplit() {
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// 4 bytes for the count, then per scan 4 + host bytes + 4 + 8 + 8. For example, a 9-byte
		// host takes 33 bytes.
		out.writeInt(qdb_scan.length);
		for(int i = 0; i < qdb_scan.length; i++)
		{
			// String.getBytes here and new String in readFields both use the platform default
			// charset, so host names round-trip only when both ends share it.
			byte ip[] = qdb_scan[i].host.getBytes();
			out.writeInt(ip.length);
			out.write(ip);
			out.writeInt(qdb_scan[i].port);
			out.writeLong(qdb_scan[i].start);
			out.writeLong(qdb_scan[i].size);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// The leading count fixes how many scan records follow, and each record must be read in
		// the field order write used.
		int num = in.readInt();
		List<QdbInputFormat.QdbScan> qdb = new ArrayList<QdbInputFormat.QdbScan>();
		for(int i = 0; i < num; i++)
		{
			QdbInputFormat.QdbScan scan = new QdbInputFormat.QdbScan();
			int ip_len = in.readInt();
			byte[] host_byte = new byte[ip_len];
			in.readFully(host_byte,0,ip_len);
			scan.host = new String(host_byte);
			scan.port = in.readInt();
			scan.start = in.readLong();			
			scan.size = in.readLong();
			qdb.add(scan);
		}
		qdb_scan = qdb.toArray(new QdbInputFormat.QdbScan[qdb.size()]);
	}

	@Override
	public long getLength() throws IOException {
		return 0;
	}

	@Override
	public String[] getLocations() throws IOException {
		return new String[]{};
	}
	
	
	/**
	 * Returns the internal array itself, so changes by the caller are visible to the split.
	 */
	public QdbInputFormat.QdbScan[] getScanList()
	{
		return qdb_scan;
	}
	
	

}
