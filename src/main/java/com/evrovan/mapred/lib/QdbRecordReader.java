/*
 * Streams records from one QdbSplit. The reader opens its QdbClient on the first next call: it
 * connects to the first scan's host and port, opens cursor 0 and seeks to the scan's start. It
 * then copies each record's key and data into the caller's BytesWritable objects until the client
 * reports the end or an error. Position and progress are always reported as 0.
 */
package com.evrovan.mapred.lib;

import com.evrovan.tool.QdbClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class QdbRecordReader implements RecordReader<BytesWritable, BytesWritable> {
	private static final Log LOG = LogFactory.getLog(QdbRecordReader.class.getName());
	
    private QdbClient qdbclient = null;
    QdbInputFormat.QdbScan[] qdbScan = null;
    int index = 0;
	JobConf jobconf = null;
    
    public QdbRecordReader(InputSplit split, JobConf job, Reporter reporter) {
    	QdbSplit qdbSplit = (QdbSplit)split;
    	qdbScan = qdbSplit.getScanList();
    	jobconf = job;
		index = 0;
	}
    
	@Override
	public boolean next(BytesWritable key, BytesWritable value) throws IOException {
		
		// An empty scan list ends input at once, before any connection is made.
		if(qdbScan.length == 0)
			return false;

		// Connecting and seeking happen only when no client exists yet, so later calls continue
		// from the same cursor.
		if(qdbclient == null)
		{
			qdbclient = new QdbClient(qdbScan[index].host, qdbScan[index].port);
			if(qdbclient.open() != 0)
			{
				LOG.error("qdbclient.open() failed!");
				return false;
			}
			if(qdbclient.qdbCursorOpen(0) != 0)
				return false;
            qdbclient.seek(0, qdbScan[index].start);
		}
		
        QdbClient.QdbData data = new QdbClient.QdbData();
        // A return of 0 means a record was read, a positive value means the data has ended, and a
        // negative value is an error; either of the last two ends the reader.
        int ret = qdbclient.next(data);
		if(ret == 0) 
		{
			// BytesWritable.set copies the bytes, so the QdbData object can be discarded after
			// this call.
			key.set(data.key,0,data.key.length);	
			value.set(data.data,0,data.data.length);
		}
		else if(ret > 0){
			LOG.info("qdb goto the end");
			return false;
		}
		else {
			LOG.error("qdbclient.next failed");
			return false;
		}
			
		return true;
	}

	@Override
	public long getPos() throws IOException {
		return 0;
	}

	@Override
	public void close() throws IOException {
		  // A client exists only if next was called at least once.
		  if(qdbclient != null)
			  qdbclient.close();
	}

	@Override
	public float getProgress() throws IOException {
		return 0;
	}

	@Override
	public BytesWritable createKey() {
		return new BytesWritable();
	}

	@Override
	public BytesWritable createValue() {
		return new BytesWritable();
	}

}
