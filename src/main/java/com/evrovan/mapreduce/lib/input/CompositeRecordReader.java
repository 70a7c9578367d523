/*
 * Reads one split through the record reader of the input format that its converter supplies, and
 * turns each pair into the composite form. The key becomes a MultiTypeWritableComparable stamped
 * with the converter's type byte, and the value becomes a BytesWritable; the converter fills both.
 * Reading, progress, initialization and closing all go straight to the inner reader, so the usual
 * order holds: initialize first, then nextKeyValue before each getCurrentKey or getCurrentValue.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class CompositeRecordReader  extends RecordReader<MultiTypeWritableComparable,BytesWritable>
{      
  private RecordReader realRecordReader;
  private InputFormat realInputFormat;
  private RecordReaderConverter recordReaderConverter;
  private Object realKey;
  private Object realValue;
  private byte recordReaderType;
  
  public CompositeRecordReader(byte type,InputSplit split,TaskAttemptContext context,RecordReaderConverter rRConverter)
      throws IOException,InterruptedException
  {
    recordReaderType=type;
    realInputFormat=rRConverter.getInputFormat();
    recordReaderConverter=rRConverter;
    
    // The inner reader is created here but not initialized; the framework's later initialize call
    // does that.
    realRecordReader=realInputFormat.createRecordReader(split, context);

  }

  @SuppressWarnings("unchecked")
  @Override
  public MultiTypeWritableComparable getCurrentKey() throws IOException, InterruptedException
  {
    Object realKey = realRecordReader.getCurrentKey();
    
    // A new key is built on every call, so a key handed out earlier is not overwritten by later
    // records.
    MultiTypeWritableComparable key = new MultiTypeWritableComparable();
    key.setType(recordReaderType);
    recordReaderConverter.convertKey(realKey, key);
    
    return key;
  }

  @Override
  public BytesWritable getCurrentValue() throws IOException, InterruptedException
  {
    Object realValue = realRecordReader.getCurrentValue();
    
    // Like the key, a fresh value is made each time and filled by the converter from the inner
    // reader's current value.
    BytesWritable value = new BytesWritable();
    recordReaderConverter.convertValue(realValue, value);
    
    return value;
  }

  @Override
  public void close() throws IOException
  {
    realRecordReader.close();
  }

  @Override
  public float getProgress() throws IOException, InterruptedException
  {
    return realRecordReader.getProgress();
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException
  {
    return realRecordReader.nextKeyValue();
  }
  
  
  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException
  {
    realRecordReader.initialize(split, context);
  }
}
