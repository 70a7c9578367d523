/*
 * A Hadoop Writable that holds a page's url, a deleted flag and three string lists, ordered by
 * url. write and readFields share one fixed layout: url, then the deleted flag, then attributes,
 * contenttype and originalsize in that order, each as a count followed by that many strings.
 * Fields are read back only by position, so the two methods must change together.
 */
package com.evrovan.mapreduce.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class OffsumPageWritable implements Writable, WritableComparable<OffsumPageWritable> {
	
  @Override
  public int compareTo(OffsumPageWritable o)
  {
    	// Plain String order on url. The url must be set on both sides, since a null url throws
    	// here.
    	return url.compareTo(o.url);
  }
	
	private String url;
	public String getUrl(){
		return url;
	}
	
	private boolean is_deleted = false;
	public boolean getIs_deleted()	{
		return is_deleted;
	}
	
	private List<String> attributes = new ArrayList<String>();
	public List<String> getAttributes(){
		return attributes;
	}
	
	private List<String> contenttype = new ArrayList<String>();
  public List<String> getContenttype(){
    return contenttype;
  }

  private List<String> originalsize = new ArrayList<String>();
  public List<String> getOriginalsize(){
    return originalsize;
  }
  
	public OffsumPageWritable()
	{
		
	}
	
  /**
   * The arguments give originalsize before contenttype, while the stored layout puts contenttype
   * first. The lists are kept by reference, so a later readFields clears and refills the caller's
   * own lists.
   */
  public OffsumPageWritable(String url, boolean is_deleted, List<String> attributes, List<String> originalsize, List<String> contenttype)
  {
    this.url = url;
    this.is_deleted = is_deleted;
    this.attributes = attributes;
    this.originalsize = originalsize;
    this.contenttype = contenttype;
  }
	
	public void readFields(DataInput in) throws IOException	{
		try {
			url = in.readUTF();
			is_deleted = in.readBoolean();
			// Each list is cleared before refilling, so a reused instance keeps no items from the
			// previous record. A count of zero or less leaves the list empty.
			int attributes_size = in.readInt();
			attributes.clear();
			for(int i=0;i<attributes_size;i++){
				attributes.add(in.readUTF());
			}
			int contenttype_size = in.readInt();
      contenttype.clear();
      for(int i=0;i<contenttype_size;i++){
        contenttype.add(in.readUTF());
      }
			int originalsize_size = in.readInt();
      originalsize.clear();
      for(int i=0;i<originalsize_size;i++){
        originalsize.add(in.readUTF());
      }
		} catch (IOException ex) {
			// Read errors are printed and rethrown, so a half-read record does not go on.
			System.err.println(ex.getMessage());
			throw ex;
		}
	}

	public void write(DataOutput out) throws IOException {
		try{
			// The order of these writes must match the reads in readFields step by step.
			out.writeUTF(url);
			out.writeBoolean(is_deleted);
			out.writeInt(attributes.size());
			for(int i=0;i<attributes.size();i++){
				out.writeUTF(attributes.get(i));
			}
			out.writeInt(contenttype.size());
      for(int i=0;i<contenttype.size();i++){
        out.writeUTF(contenttype.get(i));
      }
			out.writeInt(originalsize.size());
      for(int i=0;i<originalsize.size();i++){
        out.writeUTF(originalsize.get(i));
      }
		} catch (Exception ex) {
			// Also catches a null url and the error for strings over 65535 encoded bytes, which leave
			// the output partly written, so the error is rethrown.
			System.err.println(ex.getMessage());
			throw ex;
		}
	}
}
