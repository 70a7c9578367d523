package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * UV step mapper. Reads the previous step's "key\tvalue" lines. A key built by
 * UIGSTool.toUVString, "col(uv)::str::suv", counts one visitor of str: it gives (str, "col=1"),
 * or (str, "uv=1") when the key starts with "(uv)". The previous reducer has already merged equal
 * keys, so each visitor is counted once. Any other line goes on as (key, value).
 */
public class ToolsUVMapper extends Mapper<LongWritable, Text, Text, Text> {
	private static final String UV_MARK = "(uv)::";

	private Text outKey = new Text();
	private Text outValue = new Text();

	@Override
	protected void map(LongWritable offset, Text line, Context context)
			throws IOException, InterruptedException {
		String str = line.toString();
		int tab = str.indexOf("\t");
		// 没有tab的行整行作为key
		String key = tab == -1 ? str : str.substring(0, tab);
		String value = tab == -1 ? "" : str.substring(tab + 1);

		int markIndex = key.indexOf(UV_MARK);
		// The mark must be the key's first "::", so the column name holds no "::"; the suv is
		// after the last "::".
		int suvIndex = key.lastIndexOf("::");
		if (markIndex != -1 && key.indexOf("::") == markIndex + 4
				&& suvIndex > markIndex + UV_MARK.length()) {
			String colName = markIndex == 0 ? "uv" : key.substring(0, markIndex);
			outKey.set(key.substring(markIndex + UV_MARK.length(), suvIndex));
			outValue.set(colName + "=1");
		} else {
			outKey.set(key);
			outValue.set(value);
		}
		context.write(outKey, outValue);
	}
}
