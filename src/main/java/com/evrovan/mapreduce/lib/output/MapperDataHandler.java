/*
 * Base for per-row mapper handlers: subclasses call super.handleData first so setParameter reads
 * the configuration once, on the first row, before their own fields are used.
 */
package com.evrovan.mapreduce.lib.output;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Mapper;

public abstract class MapperDataHandler {

    public volatile boolean initialize = false;


    public void handleData(ImmutableBytesWritable row, Result value, Mapper.Context
            context
    ) throws Exception {
        if (!initialize) {
            setParameter(context);
            initialize = true;
        }
    }

    public abstract void setParameter(Mapper.Context context);
}
