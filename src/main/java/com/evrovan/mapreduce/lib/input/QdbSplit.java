/*
 * Carries the qdb scans for one map task and serializes them through Writable so the framework can
 * ship the split to the task. write emits the scan count, then for each scan the host's byte
 * length and bytes, the port, start and size. readFields reads the same fields back in the same
 * order. getLength and getLocations report 0 and no hosts, so the scheduler gets no size or
 * locality hints.
 */
package com.evrovan.mapreduce.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class QdbSplit extends InputSplit implements Writable
{
  QdbInputFormat.QdbScan[] qdb_scan = null;
  
  public QdbSplit(QdbInputFormat.QdbScan[] qdbscan)
  {
    qdb_scan = qdbscan;
  }
  
  /**
   * Lets the framework create an empty split for readFields to fill.
   */
  public QdbSplit()
  {
  }

  @Override
  public long getLength() throws IOException {
    return 0;
  }

  @Override
  public String[] getLocations() throws IOException
  {
    return new String[] {};
  }

  public QdbInputFormat.QdbScan[] getScanList()
  {
    return qdb_scan;
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    int num = in.readInt();
    List<QdbInputFormat.QdbScan> qdb = new ArrayList<QdbInputFormat.QdbScan>();
    for(int i=0; i < num; i++)
    {
      QdbInputFormat.QdbScan scan = new QdbInputFormat.QdbScan();
      int ip_len = in.readInt();
      byte[] host_byte = new byte[ip_len];
      in.readFully(host_byte,0, host_byte.length);
      // Host bytes are decoded with the platform default charset, as getBytes in write encodes
      // them; a scan for host "h1" takes 4+2+4+8+8 = 26 bytes after the count.
      scan.host = new String(host_byte);
      scan.port = in.readInt();
      scan.start = in.readLong();
      scan.size = in.readLong();
      qdb.add(scan);
    }
    qdb_scan = qdb.toArray(new QdbInputFormat.QdbScan[qdb.size()]);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(qdb_scan.length);
    for(int i=0; i< qdb_scan.length; i++)
    {
      byte[] ip = qdb_scan[i].host.getBytes();
      out.writeInt(ip.length);
      out.write(ip);
      out.writeInt(qdb_scan[i].port);
      out.writeLong(qdb_scan[i].start);
      out.writeLong(qdb_scan[i].size);
    }
  }
}
