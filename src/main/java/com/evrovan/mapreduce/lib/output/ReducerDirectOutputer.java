/*
 * Passes reduce input straight through, writing each value under its key in iteration order; a key
 * with no values writes nothing.
 */
package com.evrovan.mapreduce.lib.output;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class ReducerDirectOutputer extends ReducerDataHandler {

    @Override
    public void handleData(ImmutableBytesWritable row, Iterable<ImmutableBytesWritable> values, Reducer.Context context) throws Exception {
        for (ImmutableBytesWritable result : values) {
            context.write(row, result);
        }

    }
}
