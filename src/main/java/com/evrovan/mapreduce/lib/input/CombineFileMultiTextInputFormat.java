package com.evrovan.mapreduce.lib.input;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * Reads the text lines (offset, line) of many files through combined splits, so many small files
 * do not each take a map task.
 */
public class CombineFileMultiTextInputFormat extends CombineFileInputFormat<LongWritable, Text> {

	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException {
		return new CombineFileRecordReader<LongWritable, Text>((CombineFileSplit) split,
				context, SingleFileLineRecordReader.class);
	}

	/**
	 * Reads the lines of one file of a CombineFileSplit. CombineFileRecordReader creates it through
	 * this constructor and passes the whole CombineFileSplit to initialize, so the file's own
	 * FileSplit is built here from its index.
	 */
	public static class SingleFileLineRecordReader extends RecordReader<LongWritable, Text> {
		private FileSplit fileSplit;
		private LineRecordReader lineReader = new LineRecordReader();

		public SingleFileLineRecordReader(CombineFileSplit split, TaskAttemptContext context,
				Integer index) throws IOException {
			fileSplit = new FileSplit(split.getPath(index), split.getOffset(index),
					split.getLength(index), split.getLocations());
		}

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
			lineReader.initialize(fileSplit, context);
		}

		@Override
		public boolean nextKeyValue() throws IOException {
			return lineReader.nextKeyValue();
		}

		@Override
		public LongWritable getCurrentKey() {
			return lineReader.getCurrentKey();
		}

		@Override
		public Text getCurrentValue() {
			return lineReader.getCurrentValue();
		}

		@Override
		public float getProgress() {
			return lineReader.getProgress();
		}

		@Override
		public void close() throws IOException {
			lineReader.close();
		}
	}
}
