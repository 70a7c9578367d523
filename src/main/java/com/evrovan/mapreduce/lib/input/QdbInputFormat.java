/*
 * Exposes qdb servers, listed as host:port pairs under INPUT_LIST, as MapReduce input of byte keys
 * and byte values. When the configuration is set, each listed server is asked for its unit total,
 * and the servers reporting a positive total are kept in host_list. getSplits turns each kept
 * server into one split whose scan runs from unit 0 over that total. createRecordReader hands each
 * split to a QdbRecordReader. setConf is the only place host_list is filled, so it must run before
 * getSplits or no splits are produced.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.tool.QdbClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class QdbInputFormat extends InputFormat<BytesWritable, BytesWritable> implements Configurable
{
  /**
   * One server kept from the input list, with the unit count it reported.
   */
  class HostInfo
  {
    public String host = null;
    public int port = 0;
    public long unit_used = 0; 
  }
 
  /**
   * Range of one server to read, from unit start for size units; it is static so QdbSplit can
   * build instances while deserializing without an outer QdbInputFormat.
   */
  public static class QdbScan
  {
    String host;
    int port;
    long start;
    long size;
  }
  private ArrayList<HostInfo> host_list = new ArrayList<HostInfo>();
  private Configuration conf = null;
  private final Log LOG = LogFactory.getLog(QdbInputFormat.class);
 
  /**
   * Opens a client, asks the server's state and returns its unit_total, or -1 when open or state
   * returns nonzero; close is called whether or not open succeeded.
   */
  private long getUnitUsedNum(String host, int port)
  {
    QdbClient qdb_client = new QdbClient(host,port);
    int ret = qdb_client.open();
    
    int res = -1;
    if(ret == 0)
    {
      QdbClient.QdbState qdb_state = new QdbClient.QdbState();
      if(qdb_client.state(qdb_state) == 0)
        res = qdb_state.unit_total; 
    }
    qdb_client.close();
    if(res < 0)
    {
      LOG.error("getUnitUsedNum failed!");
    }
    return res;
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException,
  InterruptedException
  {
    // Falls back to 1 when the job sets no map task count.
    int numSplits = context.getConfiguration().getInt("mapred.map.tasks", 1);
  
    long unit_sum = 0;

    for(int i=0; i < host_list.size(); i++) 
      unit_sum += host_list.get(i).unit_used;

    long unit_pos =  unit_sum / numSplits;
    ArrayList<InputSplit> qdb_split_list = new ArrayList<InputSplit>();
    ArrayList<QdbScan> scan_list = new ArrayList<QdbScan>();
    // One split is made per host, holding that host's scan alone. Every scan starts at 0 and covers
    // the host's whole unit count.
    for(int i=0; i < host_list.size(); i++)
    {
      QdbScan scan = new QdbScan();
      scan.host = host_list.get(i).host;
      scan.port = host_list.get(i).port;
      scan.start = 0;
      scan.size = host_list.get(i).unit_used;
      scan_list.add(scan);
      // The one-element scan list is copied into a new array before it is cleared, so each split
      // owns its array and the list can be reused for the next host.
      qdb_split_list.add(new QdbSplit(scan_list.toArray(new QdbScan[scan_list.size()])));
      scan_list.clear();
    }
    LOG.info("qdb split num = " + qdb_split_list.size());
    return qdb_split_list;
  }


  @Override
  public RecordReader<BytesWritable, BytesWritable> createRecordReader(
      InputSplit split, TaskAttemptContext context) throws IOException,
      InterruptedException
  {
    return new QdbRecordReader(split);   
  }

  @Override
  public void setConf(Configuration conf)
  {
    this.conf = conf;
    // The value is split on commas into entries and each entry on a colon into host and port, so
    // "a:9000,b:9001" gives two servers on ports 9000 and 9001.
    String input_list = conf.get(INPUT_LIST);
    String[] list = input_list.split(",");
    for(int i=0; i < list.length; i++)
    {
      String[] param = list[i].split(":");
      //TODO: input host port , no param_len check
      HostInfo host_info = new HostInfo();
      host_info.host = param[0];
      host_info.port = Integer.parseInt(param[1]);
      // Each server is contacted here, at configuration time; a failed query gives -1 and an empty
      // server gives 0, and both are left out of host_list.
      host_info.unit_used = getUnitUsedNum(host_info.host,host_info.port);
      if(host_info.unit_used > 0)
        host_list.add(host_info);
    }
    LOG.info("qdb input list = " + host_list.size());
  }


  @Override
  public Configuration getConf()
  {
    return conf;
  }

  /**
   * The input list is something like: host1:port1,host2:port2
   */
  public static final String INPUT_LIST = "qdb.input.list";

  /**
   * Configuration key of the qdb output list.
   */
  public static final String OUTPUT_LIST = "qdb.output.list";
}
