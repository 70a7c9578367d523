/*
 * Combines several record sources into one job input. Each source is a converter whose class names
 * are listed, comma separated, in the configuration. setConf loads the converters in that order
 * and passes the configuration to each one's input format when that format is Configurable.
 * getSplits then joins all their splits, and createRecordReader picks the converter for a split by
 * the split's class and wraps that converter's reader. setConf must run before the other two
 * calls, since it fills the converter list they read.
 */
package com.evrovan.mapreduce.lib.input;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class CompositeInputFormat extends InputFormat<MultiTypeWritableComparable,BytesWritable>
    implements Configurable
{
  //className1,className2..
  public static String COMPOSITE_RECORD_READER_CONVERTER_LIST="composite.converter.list";
  
  /**
   * Filled only by setConf, in configuration order; a converter's position here becomes the type
   * byte on every key it produces.
   */
  private List<RecordReaderConverter> recordReaderConverterList=new ArrayList<RecordReaderConverter>();
  
  @Override
  public List<InputSplit> getSplits(JobContext job) throws IOException, InterruptedException
  {
    // Splits keep converter order: with converters A and B, all of A's splits come first, then all
    // of B's.
    List<InputSplit> splitsList=new ArrayList<InputSplit>();
    
    for(RecordReaderConverter converter:recordReaderConverterList){
      List<InputSplit> sub_splits_list=converter.getInputFormat().getSplits(job);   
      for(int i=0;i<sub_splits_list.size();i++){
        splitsList.add(sub_splits_list.get(i));
      }
    }
    
    return splitsList;
  }
    
  @Override
  public RecordReader<MultiTypeWritableComparable, BytesWritable> createRecordReader(InputSplit split,
      TaskAttemptContext context) throws IOException, InterruptedException
  {
    // i tracks the converter's list position and becomes the key type. With the list "A,B", a
    // split matched by B gives type 1. When two converters share a split class, the first one in
    // the list wins.
    int i=0;
    for(RecordReaderConverter converter:recordReaderConverterList){
      if(converter.getSplitClass().getName().equals(split.getClass().getName())){
        return new CompositeRecordReader((byte)i,split,context,converter);
      }
      i++;
    }
    
    throw new NullPointerException("split type("+split.getClass().getName()+") not found");
  }

  @Override
  public void setConf(Configuration job)
  {    
    String converterListStr=job.get(COMPOSITE_RECORD_READER_CONVERTER_LIST);
    
    if(converterListStr==null)
      throw new NullPointerException(COMPOSITE_RECORD_READER_CONVERTER_LIST+" should be defined for CompositeConverter.");
    
    String[] converterNameList=converterListStr.split(",");
    // A value made only of commas, such as ",,", splits to an empty array and stops here.
    if(converterNameList.length==0)
      throw new NullPointerException(COMPOSITE_RECORD_READER_CONVERTER_LIST+" length should be larger than zero.");    
    
    try {
      for(String converterName:converterNameList){
        // Falls back to this class's own loader when the thread has no context loader.
        ClassLoader cl=Thread.currentThread().getContextClassLoader();
        if (cl==null) {
          cl= CompositeInputFormat.class.getClassLoader();
        }
        Class<? extends RecordReaderConverter> formatClass=(Class<? extends RecordReaderConverter>) cl.loadClass(converterName);
        recordReaderConverterList.add(formatClass.newInstance());
      }
      
      // Configuration is passed on only after every converter has loaded, so a failed load stops
      // before any inner format is set up.
      for(RecordReaderConverter converter:recordReaderConverterList){
        if(converter.getInputFormat() instanceof Configurable)
          ((Configurable)converter.getInputFormat()).setConf(job);
      }
      
    } catch (Exception e) {
      // A converter that cannot be made or configured fails the job instead of dropping its input.
      throw new RuntimeException(e);
    }    
  }

  @Override
  public Configuration getConf() {
    return null;
  }

}
