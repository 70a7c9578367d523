/*
 * Rebuilds the root catalog table from the meta table's region directories on the filesystem. For
 * each entry under <hbase.rootdir>/<meta table name>, run reads the serialized .regioninfo back
 * into an HRegionInfo and writes it into the root table as a row keyed by the region name.
 */
package com.evrovan.dp.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RebuildRootTable implements Tool {
    private Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }
    public int run(String []args) throws Exception
    {
        HTable rootTable = new HTable(conf, HConstants.ROOT_TABLE_NAME);
        Scan scan = new Scan();
        String defaultRootDir = "/hbase";
        // When hbase.rootdir is unset, "/hbase" is used.
        String rootDir = conf.get("hbase.rootdir",defaultRootDir);
        String metaDir = rootDir + "/" + Bytes.toString(HConstants.META_TABLE_NAME);
        Path p = new Path(metaDir);
        FileSystem fs = FileSystem.get(conf);
        FileStatus []fss = fs.listStatus(p);
        // Every listed entry must hold a readable .regioninfo. An open or read failure ends run
        // with the exception, and the regions already put stay in the root table.
        for(FileStatus f:fss) {
            Path rip = new Path(f.getPath(), ".regioninfo");
            FSDataInputStream is = fs.open(rip);
            HRegionInfo hri = new HRegionInfo();
            hri.readFields(is);
            is.close();
            System.out.println("HRegionInfo:" + hri);
            Put put = new Put(hri.getRegionName());
            // The value is the Writable serialization of hri, stored under the catalog family and
            // the regioninfo qualifier.
            put.add(HConstants.CATALOG_FAMILY,
                    HConstants.REGIONINFO_QUALIFIER,
                    Writables.getBytes(hri));
            rootTable.put(put);
        }
        rootTable.close();
        return 0;
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(HBaseConfiguration.create(), 
                new RebuildRootTable(), args));
    }
}
