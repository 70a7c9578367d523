/*
 * Turns each HBase row into a Put keyed by the row, copying cells under renamed columns and,
 * optionally, unmapped cells unchanged. setParameter, run once before the first row, pairs scan
 * columns with output columns by position, loads an exclusion set and reads key-truncation
 * settings. In count-only mode each row just increments ROWS and nothing is written.
 */
package com.evrovan.mapreduce.lib.output;

import com.evrovan.tool.HBaseDumpUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

public class TableDefaultOutputer extends MapperDataHandler {
    /**
     * Keys are input "family:qualifier" or bare "family"; if an input column repeats, the later
     * pair wins.
     */
    private HashMap<String, String> copyMap = new HashMap<String, String>();

    /**
     * Holds families or family:qualifier names; consulted only for cells that have no mapping.
     */
    private HashSet<String> excludedFamilyQualifier = new HashSet<String>();

    private boolean onlyCount;
    private boolean directlyDump;
    private int outputKeyLen;
    private boolean retainHighBytes;

    @Override
    public void setParameter(Mapper.Context context) {
        Configuration conf = context.getConfiguration();
        onlyCount = conf.getBoolean(HBaseDumpUtil.ONLY_COUNT, false);

        // Count-only mode leaves the other settings at their defaults; handleData returns before
        // reading them.
        if (onlyCount) return;

        directlyDump = conf.getBoolean("output.directly.dump", false);

        String configedExcludeFQ = conf.get("output.excluded.familyorcolumns");
        if (configedExcludeFQ != null) {
            for (String excludedFQ : configedExcludeFQ.split(" ")) {
                excludedFamilyQualifier.add(excludedFQ);
            }
        }

        if (conf.get(TableInputFormat.SCAN_COLUMNS) != null && conf.get(HBaseDumpUtil.OUTPUT_COLUMNS) != null) {
            String[] inputColumns = conf.get(TableInputFormat.SCAN_COLUMNS).split(" ");
            String[] outputColumns = conf.get(HBaseDumpUtil.OUTPUT_COLUMNS).split(" ");
            // Pairing stops at the shorter list, so inputs "a:x b:y" with outputs "c:z" map only
            // a:x to c:z.
            for (int i = 0; i < inputColumns.length && i < outputColumns.length; i++) {
                copyMap.put(inputColumns[i], outputColumns[i]);
            }
        }
        // The default -1, or any value up to 0, disables key truncation.
        outputKeyLen = conf.getInt("output.key.len", -1);
        retainHighBytes = conf.getBoolean("output.key.retainHighBytes", true);
    }

    @Override
    public void handleData(ImmutableBytesWritable row, Result value, Mapper.Context context) throws Exception {
        super.handleData(row, value, context);
        if (onlyCount) {
            context.getCounter(HBaseDumpUtil.Counter.ROWS).increment(1L);
            return;
        }

        if (outputKeyLen > 0) {
            byte[] rowbytes = row.get();
            // Example: key "abcdef" with length 4 becomes "cdef" when high bytes are retained and
            // "abcd" otherwise; keys no longer than the limit stay as they are.
            if (rowbytes.length > outputKeyLen) {
                byte[] newRowbytes = new byte[outputKeyLen];
                if (retainHighBytes) {
                    System.arraycopy(rowbytes, rowbytes.length - outputKeyLen, newRowbytes, 0, outputKeyLen);
                } else {
                    System.arraycopy(rowbytes, 0, newRowbytes, 0, outputKeyLen);
                }
                // The truncated key is used for both the Put and the written key, so distinct rows
                // can land on one output row.
                row = new ImmutableBytesWritable(newRowbytes);
            }
        }

        Put put = new Put(row.get());
        KeyValue[] keyValueArray = value.raw();
        for (KeyValue keyValue : keyValueArray) {
            String family = Bytes.toString(keyValue.getFamily());
            String qualifier = Bytes.toString(keyValue.getQualifier());
            // Cells with an empty qualifier are looked up by family alone, so a mapping keyed by a
            // bare family matches only those cells.
            String familyQualifier = (qualifier != null && qualifier.length() != 0) ? family + ":" + qualifier : family;
            String outputFamilyQualifier = copyMap.get(familyQualifier);

            if (outputFamilyQualifier != null) {
                // Example: "cf2:q2" has text after its colon and counts as a full column; "cf2"
                // and "cf2:" count as a family only.
                int colonIndex = outputFamilyQualifier.indexOf(":");
                //if the output column names a qualifier
                if (colonIndex >= 0 && outputFamilyQualifier.substring(colonIndex).length() > 1) {
                    // The combined "family:qualifier" bytes go to the column form of Put.add,
                    // keeping the cell's timestamp and value.
                    put.add(Bytes.toBytes(outputFamilyQualifier), keyValue.getTimestamp(), keyValue.getValue());
                } else {
                    // only a family: the cell keeps its qualifier under the output family
                    String outputFamily = colonIndex >= 0 ? outputFamilyQualifier.substring(0, colonIndex) : outputFamilyQualifier;
                    put.add(Bytes.toBytes(outputFamily), Bytes.toBytes(qualifier), keyValue.getTimestamp(), keyValue.getValue());
                }
            } else {
                // Unmapped cells are dropped unless direct dump is on.
                if (!directlyDump) continue;

                if (excludedFamilyQualifier.contains(family) || excludedFamilyQualifier.contains(familyQualifier)) continue;

                put.add(Bytes.toBytes(family), Bytes.toBytes(qualifier), keyValue.getTimestamp(), keyValue.getValue());
            }
        }

        // The Put is written even when no cell was added to it.
        context.write(row, put);
    }
}
