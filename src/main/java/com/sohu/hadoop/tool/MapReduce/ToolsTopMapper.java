package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

import com.sohu.hadoop.tool.HadoopTools;

/**
 * Top step mapper. Ranks each "key\tcol=val&..." line by the column named by uigs.top.colume
 * (default pv), 0 where the line lacks it, and gives (rank, whole line).
 */
public class ToolsTopMapper extends Mapper<LongWritable, Text, LongWritable, Text> {
	private String topColume = "pv";
	private LongWritable rank = new LongWritable();

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		topColume = context.getConfiguration().get("uigs.top.colume", "pv");
	}

	@Override
	protected void map(LongWritable offset, Text line, Context context)
			throws IOException, InterruptedException {
		String str = line.toString();
		int tab = str.indexOf("\t");
		Long val = null;
		if (tab != -1) {
			val = HadoopTools.valFormatToHm(str.substring(tab + 1), 1).get(topColume);
		}
		rank.set(val == null ? 0 : val);
		context.write(rank, line);
	}
}
