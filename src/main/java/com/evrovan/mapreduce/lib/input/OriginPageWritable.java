/*
 * A Hadoop Writable for a page: a url, deleted and compressed flags, lists of attributes, headers
 * and redirects, and an int flag, ordered by url. write and readFields share one layout: url, the
 * two booleans, each list as a count followed by its strings, and flag last. Fields are read back
 * only by position, so both methods must change together.
 */
package com.evrovan.mapreduce.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class OriginPageWritable implements Writable, WritableComparable<OriginPageWritable>
{
	private String url;
	public String getUrl()
	{
		return url;
	}
	
	private boolean is_deleted = false;
	public boolean getIs_deleted()
	{
		return is_deleted;
	}

	private boolean is_compressed = false;
	public boolean getIs_compressed()
	{
		return is_compressed;
	}

	private List<String> attributes = new ArrayList<String>();
	public List<String> getAttributes()
	{
		return attributes;
	}
	
	private List<String> headers = new ArrayList<String>();
	public List<String> getHeaders()
	{
		return headers;
	}

	private List<String> redirects = new ArrayList<String>();
	public List<String> getRedirects()
	{
		return redirects;
	}
	
    private int flag;

    public int getFlag()
    {
        return flag;
    }
	
	public OriginPageWritable()
	{
		
	}
	
	/**
	 * The argument order matches the stored layout. The three lists are stored by reference, so a
	 * later readFields clears and refills them.
	 */
	public OriginPageWritable(String url, boolean is_deleted, boolean is_compressed, List<String> attributes, List<String> headers, List<String> redirects, int flag)
	{
		this.url = url;
		this.is_deleted = is_deleted;
		this.is_compressed = is_compressed;
		this.attributes = attributes;
		this.headers = headers;
		this.redirects = redirects;
                this.flag = flag;
	}
	
	public void readFields(DataInput in) throws IOException
	{
		try {
			url = in.readUTF();
			is_deleted = in.readBoolean();
			is_compressed = in.readBoolean();
			int attributes_size = in.readInt();
			// Lists are cleared before refilling, so reusing one instance for many records carries
			// no items over. A count of zero or less leaves the list empty.
			attributes.clear();
			for(int i=0;i<attributes_size;i++){
				attributes.add(in.readUTF());
			}
			int headers_size = in.readInt();
			headers.clear();
			for(int i=0;i<headers_size;i++){
				headers.add(in.readUTF());
			}
			int redirects_size = in.readInt();
			redirects.clear();
			for(int i=0;i<redirects_size;i++){
				redirects.add(in.readUTF());
			}
			// flag comes after the lists, matching its place in write.
			flag = in.readInt();
		} catch (IOException ex) {
			// Errors are printed and rethrown, so a half-read record does not go on.
			System.err.println(ex.getMessage());
			throw ex;
		}
	}

	public void write(DataOutput out) throws IOException
	{
		try{
			out.writeUTF(url);
			out.writeBoolean(is_deleted);
			out.writeBoolean(is_compressed);
			out.writeInt(attributes.size());
			for(int i=0;i<attributes.size();i++){
				out.writeUTF(attributes.get(i));
			}
			out.writeInt(headers.size());
			for(int i=0;i<headers.size();i++){
				out.writeUTF(headers.get(i));
			}
			out.writeInt(redirects.size());
			for(int i=0;i<redirects.size();i++){
				out.writeUTF(redirects.get(i));
			}
			out.writeInt(flag);
		} catch (Exception ex) {
			// Write errors, including a null url and strings over 65535 encoded bytes, are printed
			// and rethrown, since the output is left partly written.
			System.err.println(ex.getMessage());
			throw ex;
		}
	}

        @Override
        public int compareTo(OriginPageWritable o)
        {
            // The url must be set on both objects; comparing with a null url throws.
            return url.compareTo(o.getUrl());
        }
}
