/*
 * Mapper-side handler that flattens every cell of an HBase row into one byte value, keyed by the
 * row, for ByteOutputFormat to write. The base class runs setParameter once before the first row,
 * so codec and the row-count flag come from the job configuration.
 */
package com.evrovan.mapreduce.lib.output;

import com.evrovan.tool.HBaseDumpUtil;

import java.io.ByteArrayOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

public class DetailOutputer extends MapperDataHandler {
    String seperator = "\n";
    public String codec = ByteOutputFormat.DEFAULT_DATA_CODEC;
    private boolean calculateTotalRow;

    @Override
    public void handleData(ImmutableBytesWritable row, Result value, Mapper.Context context) throws Exception {
        super.handleData(row, value, context);
        KeyValue[] kvList = value.raw();
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        for (KeyValue kvItem : kvList) {
            // Labels and separator are encoded in codec but cell bytes are copied unchanged; with
            // UTF-16LE the label "f:q\t" takes eight bytes.
            String lableString = Bytes.toString(kvItem.getFamily()) + ":" + Bytes.toString(kvItem.getQualifier()) + "\t";
            byteBuffer.write(lableString.getBytes(codec));
            byteBuffer.write(kvItem.getValue());
            byteBuffer.write(seperator.getBytes(codec));
        }

        byte[] retArray = byteBuffer.toByteArray();
        ImmutableBytesWritable outputValue = new ImmutableBytesWritable(retArray);
        // A row with no cells still writes an empty value.
        context.write(row, outputValue);

        // Rows are counted only when HBaseDumpUtil.COUNT_ROW is set.
        if (calculateTotalRow)
            context.getCounter(HBaseDumpUtil.Counter.ROWS).increment(1L);
    }

    @Override
    public void setParameter(Mapper.Context context) {
        Configuration conf = context.getConfiguration();
        codec = conf.get(ByteOutputFormat.DATA_CODEC, ByteOutputFormat.DEFAULT_DATA_CODEC);
        calculateTotalRow = conf.getBoolean(HBaseDumpUtil.COUNT_ROW, false);
    }
}
