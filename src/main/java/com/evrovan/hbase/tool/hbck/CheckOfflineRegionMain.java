/*
 * Lists the regions that the catalog marks offline. run builds a catalog visitor that decodes each
 * row's region info and keeps the offline ones in a shared list. It then scans either with the
 * table name from the first argument or over the whole catalog, and prints the list once the scan
 * returns. main hands a new HBase configuration to ToolRunner, which sets it on the tool before
 * calling run.
 */
package com.evrovan.hbase.tool.hbck;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CheckOfflineRegionMain implements Tool {

    Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        // The visitor fills this list during the scan, and it is read only after metaScan has
        // returned.
        final List<HRegionInfo> list = new LinkedList<HRegionInfo>();
        // Only the first argument is used; any further arguments are ignored.
        byte[] usertablename = null;
        if (args.length > 0)
            usertablename = Bytes.toBytes(args[0]);

        MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitor() {
            public boolean processRow(Result rowResult) throws IOException {

                byte[] buff = rowResult.getValue(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
                // A row with no region info cell is reported and skipped, and returning true keeps
                // the scan going.
                if (buff == null) {
                    System.err.println("invalid region:" + Bytes.toStringBinary(rowResult.getRow()));
                    return true;
                }
                HRegionInfo hri = Writables.getHRegionInfo(buff);
                if (hri.isOffline())
                    list.add(hri);
                return true;
            }
        };
        if (usertablename != null)
            MetaScanner.metaScan(conf, visitor, usertablename);
        else
            MetaScanner.metaScan(conf, visitor);

        // now output the offline regions
        System.out.println(list);
        return 0;
    }

    public static void main(String args[]) throws Exception {
        ToolRunner.run(HBaseConfiguration.create(), new CheckOfflineRegionMain(), args);
    }

}
