/*
 * Rewrites rows in .META. for one table's regions from hard-coded start key, end key and region id
 * values. For each RegionRaw, makeupRegion rebuilds an HRegionInfo from the table descriptor and
 * those values and checks that its encoded name equals the expected one. Only then does it write
 * the serialized region info into the region's catalog row and flush. A mismatch prints a failure
 * and writes nothing, so a row is written only when the rebuilt info matches.
 */
package com.evrovan.tool;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class AddRegion implements Tool {
    
    private Configuration conf;
    
    /**
     * Holds one region's identity. The string constructors read the keys with Bytes.toBytesBinary,
     * so \xNN escapes become raw bytes, and they set assign to true by default.
     */
    public static final class RegionRaw {
        byte[] startKey;
        byte[] endKey;
        long timestamp;
        /**
         * Expected encoded region name, used both as the check value and as the text returned by
         * toString.
         */
        String encoded;
        boolean assign = true;
        public RegionRaw(String startKey, String endKey, long timestamp, String encoded) {
            this(Bytes.toBytesBinary(startKey), Bytes.toBytesBinary(endKey), timestamp, encoded, true);
        }
        
        public RegionRaw(String startKey, String endKey, long timestamp, String encoded, boolean assign) {
            this(Bytes.toBytesBinary(startKey), Bytes.toBytesBinary(endKey), timestamp, encoded, assign);
        }
        
        public RegionRaw(byte[] startKey, byte[] endKey, long timestamp, String encoded, boolean assign) {
            this.startKey = startKey;
            this.endKey = endKey;
            this.timestamp = timestamp;
            this.encoded = encoded;
            this.assign = assign;
        }
        
        public String toString() {
            return encoded;
        }
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception { 
        HBaseAdmin admin = new HBaseAdmin(conf);
        HTableDescriptor td = admin.getTableDescriptor(Bytes.toBytes("shopping.norm.hbase0"));
        HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
        RegionRaw[] work = new RegionRaw[0];
        work = new RegionRaw[] {
            new RegionRaw("xDy\\xE27\\xFE\\xF2a=\\x7FFm[+\\xFC&", "xTKp\\xAB\\xBD\\xA0\\x19\\xD2\\x9F\\xBA\\xBE9\\x93\\xF6>", 1323277466338L, "c95ce666601f9385e49655e8e196c76e"),
        };
        
        work = new RegionRaw[] {};
        
        // Only the array assigned last is processed by the loop below; an empty start key denotes
        // a table's first region.
        work = new RegionRaw[] {
            new RegionRaw("", "3\\x145\\xE6lP\\x18\\x10lDRv\\x096JX", 1323277466338L, "9249fd7708ff2f5613a9671a0d865bd8"),
        };
        
        for (RegionRaw w : work) {
            makeupRegion(td, w, meta, admin);
        }
        return 0;
    }
    
    private int makeupRegion(
            HTableDescriptor td, 
            RegionRaw rr,
            HTable meta,
            HBaseAdmin admin) throws Exception {
        // Returns 0 on success and 1 on an encoded-name mismatch, and reports the failing region
        // by its encoded name.
        int sts = makeupRegion(td, rr.startKey, rr.endKey, rr.timestamp, rr.encoded, rr.assign, meta, admin);
        if (sts != 0) {
            System.out.println("failed: " + rr);
        }
        return sts;
    }
    
    private int makeupRegion(
            HTableDescriptor td, 
            byte[] start, byte[] end, long ts, String encoded, boolean assign, 
            HTable meta,
            HBaseAdmin admin) throws Exception {
        // The false argument builds the info as not split. The encoded name is derived from the
        // table name, start key and region id, so any difference in those gives a different name.
        HRegionInfo hri = new HRegionInfo(td,
            start,
            end,
            false, ts);
    
        if (!hri.getEncodedName().equals(encoded)) {
            System.out.println("bad regininfo" + hri.getEncodedName() + ", expacted: " + encoded);
            return 1;
        }
    
        updateRegionInfo(hri, meta);
        // flushCommits pushes the buffered Put to the server before success is printed.
        meta.flushCommits();
        System.out.println("finished for: " + encoded);
        return 0;
    }

    /**
     * Update .META. for the region
     *
     * @param r
     *            corresponding regioninfo
     * @param meta
     *            the .META. table
     * @throws IOException
     */
    private void updateRegionInfo(HRegionInfo r, HTable meta) throws IOException {
        // The row key is the full region name, and the value goes in the catalog family under the
        // regioninfo qualifier in Writable form.
        Put p = new Put(r.getRegionName());
        p.add(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, Writables
            .getBytes(r));
        meta.put(p);
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set(HConstants.ZOOKEEPER_QUORUM,
            "zk1.cluster-a.example:2181,zk2.cluster-a.example:2181,zk3.cluster-a.example:2181");
        conf.set(HConstants.ZOOKEEPER_QUORUM,
            "zk1.cluster-b.example:2181,zk2.cluster-b.example:2181,zk3.cluster-b.example:2181");
        ToolRunner.run(conf, new AddRegion(), args);
    }
}
