package com.evrovan.mapreduce.lib.input;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableRecordReader;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Iterate over an HBase table data, return (ImmutableBytesWritable, Result)
 * pairs.
 */
public class MultiTableRecordReader extends TableRecordReader{	
	private Scan scan;
	/**
	 * Row key of the last key handed out by getCurrentKey, or null until then.
	 */
	private byte[] currentRow;
	
    /**
     * Restart from survivable exceptions by creating a new scanner,
     * starting at the last row that was read.
     *
     * @throws IOException When restarting fails.
     */
    protected void restartScan() throws IOException {
    	Scan sc = new Scan(this.scan);
      // With no row seen yet, the restart scans the whole original range. Otherwise it resumes
      // right after the last row (the row with a zero byte appended), so that row is not read twice.
      if(currentRow!= null)
         sc.setStartRow(Bytes.add(currentRow, new byte[1]));
      setScan(sc);
      init();
    }

    
    /**
     * Sets the scan defining the actual details like columns etc.  
     *
     * @param scan  The scan to set.
     */
    @Override
    public void setScan(Scan scan) {
      // Kept so restartScan can copy the latest scan.
      this.scan = scan;
      super.setScan(scan);
    }
    
    /**
     * Positions the record reader to the next record.
     *
     * @return <code>true</code> if there was another record.
     * @throws IOException When reading the record failed.
     * @throws InterruptedException When the job was aborted.
     * @see org.apache.hadoop.mapreduce.RecordReader#nextKeyValue()
     */
    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
      boolean ret = false;
      boolean retry = true;
      // Retries without limit while super.nextKeyValue throws IOException. An exception from
      // restartScan itself ends the loop.
      while (retry) {
    	retry = false;
        try {
          ret = super.nextKeyValue();
        } catch (IOException e) {
          System.out.println("[Info] Restart scan called because IOException in MultiTableRecordReader " + e);
          retry = true;
          this.restartScan();
        }
      }
      return ret;
    }

  @Override
  public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
    ImmutableBytesWritable key = super.getCurrentKey();
    currentRow = key.get();
    return key;
  }
   
    
    
}
