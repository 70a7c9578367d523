/*
 * Reduce-side counterpart of MapperDataHandler: one call per key with all its grouped values,
 * writing through the context.
 */
package com.evrovan.mapreduce.lib.output;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class ReducerDataHandler {
    public abstract void handleData(ImmutableBytesWritable row, Iterable<ImmutableBytesWritable> input, Reducer.Context context) throws Exception;
}
