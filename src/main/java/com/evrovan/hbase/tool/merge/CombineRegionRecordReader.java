/*
 * Replays the MergePlan list of a CombineRegionInputSplit as records, each keyed by its index in
 * the list. The cursor starts before the first element, so nextKeyValue must be called before the
 * current key or value is read.
 */
package com.evrovan.hbase.tool.merge;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class CombineRegionRecordReader extends RecordReader<LongWritable, MergePlan> {

	/**
	 * Starts at -1 so the first nextKeyValue moves to index 0, and an empty list returns false on
	 * that first call.
	 */
	int i = -1;
	List<MergePlan> splits;

	@Override
	public void close() throws IOException {

	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return new LongWritable(i);
	}

	@Override
	public MergePlan getCurrentValue() throws IOException, InterruptedException {
		return splits.get(i);
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		// With three plans, progress reads 0, 1/3 and 2/3 while records are served, then 1 once
		// the final nextKeyValue pushes i to 3.
		return (float) i / this.splits.size();
	}

	@Override
	public void initialize(InputSplit inputSplit, TaskAttemptContext context) throws IOException, InterruptedException {
		CombineRegionInputSplit combineSplit = (CombineRegionInputSplit) inputSplit;
		this.splits = combineSplit.splits;
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		i++;
		if (i < splits.size()) {
			return true;
		} else
			return false;
	}

}
