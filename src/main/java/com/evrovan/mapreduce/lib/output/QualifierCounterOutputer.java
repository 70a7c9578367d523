/*
 * For each HBase row with at least one cell in the "comments" family and a content:url cell, emits
 * the url as key and the comment-cell count as a decimal string, tallying such rows in
 * ITEM_WITH_COMMENTS. setParameter reads nothing, so codec keeps its initial UTF-16LE.
 */
package com.evrovan.mapreduce.lib.output;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

public class QualifierCounterOutputer extends MapperDataHandler {
    public enum Counter {
        ITEM_WITH_COMMENTS,
    }

    public String codec = ByteOutputFormat.DEFAULT_DATA_CODEC;

    @Override
    public void handleData(ImmutableBytesWritable row, Result value, Mapper.Context context) throws Exception {
        super.handleData(row, value, context);
        KeyValue[] kvList = value.raw();

        // count the cells of the "comments" family and take the key from content:url
        int outputValueInt = 0;
        byte[] outputKeyUrl = null;
        for (KeyValue kvItem : kvList) {
            String family = Bytes.toString(kvItem.getFamily());
            String qualifier = Bytes.toString(kvItem.getQualifier());
            if ("comments".equals(family)) {
                outputValueInt++;
            }
            if ("content:url".equals(family + ":" + qualifier)) {
                // If several content:url cells appear, the last one in the result's order wins.
                outputKeyUrl = kvItem.getValue();
            }
        }
        // A row without content:url has no key to emit.
        if (outputValueInt > 0 && outputKeyUrl != null) {
            // Example: three comment cells give "3", which in UTF-16LE is the two bytes 0x33 0x00.
            byte[] retArray = String.valueOf(outputValueInt).getBytes(codec);
            ImmutableBytesWritable outputValue = new ImmutableBytesWritable(retArray);
            // The url is decoded with codec but re-encoded in the platform default charset, so key
            // and value end up in different encodings.
            String outputKeyUrlString = new String(outputKeyUrl, codec);
            ImmutableBytesWritable outputKey = new ImmutableBytesWritable(outputKeyUrlString.getBytes());
            context.write(outputKey, outputValue);
            context.getCounter(Counter.ITEM_WITH_COMMENTS).increment(1L);
        } else {
            // Rows without comments or url emit nothing. Reporting progress keeps the task from
            // timing out.
            context.progress();
        }
    }

    @Override
    public void setParameter(Mapper.Context context) {
    }
}
