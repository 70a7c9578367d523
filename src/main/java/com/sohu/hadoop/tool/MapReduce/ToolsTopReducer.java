package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Top step reducer. Lines arrive in rank order; each is written back split at its tab into
 * (key, value), keeping only the first uigs.top.num (default 100) lines of each table.
 */
public class ToolsTopReducer extends Reducer<LongWritable, Text, Text, Text> {
	private int topNum = 100;
	// 每个表已输出的行数
	private Map<String, Integer> tableCounts = new HashMap<String, Integer>();

	private Text outKey = new Text();
	private Text outValue = new Text();

	/**
	 * The table of a "table::title\tvalue" line: the text before "::" in its key.
	 */
	static String getTable(String line) {
		int tab = line.indexOf("\t");
		String key = tab == -1 ? line : line.substring(0, tab);
		int index = key.indexOf("::");
		return index == -1 ? key : key.substring(0, index);
	}

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		topNum = context.getConfiguration().getInt("uigs.top.num", 100);
	}

	@Override
	protected void reduce(LongWritable rank, Iterable<Text> lines, Context context)
			throws IOException, InterruptedException {
		for (Text line : lines) {
			String str = line.toString();
			String table = getTable(str);
			Integer count = tableCounts.get(table);
			if (count == null) {
				count = 0;
			}
			if (count >= topNum) {
				continue;
			}
			tableCounts.put(table, count + 1);

			int tab = str.indexOf("\t");
			outKey.set(tab == -1 ? str : str.substring(0, tab));
			outValue.set(tab == -1 ? "" : str.substring(tab + 1));
			context.write(outKey, outValue);
		}
	}
}
