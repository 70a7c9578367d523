/*
 * Reads a QdbSplit's records as byte key/value pairs through a QdbClient cursor on the scan's
 * server. The client is created on the first nextKeyValue call, which opens it, opens cursor 0 and
 * seeks to the scan's start. Later calls only fetch the next record into the shared data holder,
 * which getCurrentKey and getCurrentValue copy out. close releases the client if one was made.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.tool.QdbClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class QdbRecordReader extends RecordReader<BytesWritable, BytesWritable>
{

  private static final Log LOG = LogFactory.getLog(QdbRecordReader.class.getName());
 
  private QdbClient qdbclient = null; 
  /**
   * Scans of the split; index picks the one whose host, port and start are used, and both
   * constructor and initialize reset it to 0.
   */
  QdbInputFormat.QdbScan[] qdbScan = null;
  int index = 0;
  /**
   * Holds only the latest record fetched by next; the getters read from it.
   */
  QdbClient.QdbData data = new QdbClient.QdbData();

  /**
   * Sets the same state as initialize, so the reader points at the first scan whichever path the
   * framework uses.
   */
  public QdbRecordReader(InputSplit split)
  {
    QdbSplit qdbSplit = (QdbSplit)split;
    qdbScan = qdbSplit.getScanList();
    index = 0;
  }

  @Override
  public void close() throws IOException
  {
    if(qdbclient != null)
      qdbclient.close();
  }

  @Override
  public float getProgress() throws IOException
  {
    return 0;
  }

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException
  {
    QdbSplit qdbSplit = (QdbSplit)split;
    qdbScan = qdbSplit.getScanList();
    index = 0;
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException
  {
    // A split holding no scans yields no records.
    if(qdbScan.length == 0)
     return false;
    if(qdbclient == null)
    {
      qdbclient =  new QdbClient(qdbScan[index].host,qdbScan[index].port);
      if(qdbclient.open() != 0)
      {
        LOG.error("qdbclient.open() failed!");
        return false;
      }
      if(qdbclient.qdbCursorOpen(0) != 0)
      {
        return false;
      }
      qdbclient.seek(0,qdbScan[index].start);
    }
    // Only 0 means a record is now in data; a positive result is treated as the end of the cursor
    // and a negative one as an error, and both end the read.
    int ret = qdbclient.next(data);
    if(ret == 0)
      return true;
    else if(ret > 0)
    {
      LOG.info("qdb goto the end");
      return false;
    }
    else
    {
      LOG.error("qdbclient.next failed");
      return false;
    }
  }

  @Override
  public BytesWritable getCurrentKey() throws IOException, InterruptedException
  {
    // Each call builds a new BytesWritable holding a copy of data.key, so a returned key is not
    // changed by the next fetch.
    BytesWritable key = new BytesWritable();
    key.set(data.key,0,data.key.length);
    return key;
  }

  @Override
  public BytesWritable getCurrentValue() throws IOException,
      InterruptedException
  {
    BytesWritable value = new BytesWritable();
    value.set(data.data,0,data.data.length);
    return value;
  }

}
