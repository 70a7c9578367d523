/*
 * Builds and submits a map-only job. Its splits come from TableRegionInputFormat over the table
 * list in the first argument, and RegionMergerMapper's Text pairs are written under the output
 * directory. ToolRunner gives run the HBase configuration as getConf().
 */
package com.evrovan.hbase.tool.merge;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Driver of the region-merge job: merges adjacent region pairs of disabled tables, one pair per
 * map call, and writes "region1 region2" with the merge status for each pair.
 */
public class RegionMergeMain extends Configured implements Tool {

	public int run(String[] args) throws Exception {
		// Any argument count other than exactly two prints the usage and returns -1 without
		// building a job, and main passes that value to System.exit.
		if (args.length != 2) {
			System.err.println("Usage: RegionMergeMain <table[,table...]> <outdir>");
			return -1;
		}
		Job job = new Job(getConf(), "regionmerge_" + args[0]);
		job.setJarByClass(RegionMergeMain.class);
		// The table list goes on job.getConfiguration() because the Job holds its own copy of
		// getConf(), so changes to getConf() made now would not reach the job.
		TableRegionInputFormat.setTableName(job.getConfiguration(), args[0]);
		job.setInputFormatClass(TableRegionInputFormat.class);
		job.setMapperClass(RegionMergerMapper.class);
		// With no reducers, each mapper output pair is written straight through TextOutputFormat
		// as key, tab, value.
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic options such as -D to the HBase configuration before run
		// reads it.
		System.exit(ToolRunner.run(HBaseConfiguration.create(), new RegionMergeMain(), args));
	}
}
