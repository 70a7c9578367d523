package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.LongWritable;

/**
 * Sorts LongWritable keys largest first, for Job.setSortComparatorClass.
 */
public class LongWritableDecreasingComparator extends LongWritable.DecreasingComparator {
	public LongWritableDecreasingComparator() {
		super();
	}
}
