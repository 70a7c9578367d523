package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

/**
 * Sends all lines of one table (the text before "::" in the line's key) to the same reducer, so
 * that reducer sees the whole table in rank order.
 */
public class ToolsTopPartitionerClass extends Partitioner<LongWritable, Text> {

	@Override
	public int getPartition(LongWritable rank, Text line, int numPartitions) {
		return (ToolsTopReducer.getTable(line.toString()).hashCode() & Integer.MAX_VALUE)
				% numPartitions;
	}
}
