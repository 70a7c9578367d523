/*
 * Deletes catalog rows that have no region info cell. During the scan the visitor only collects
 * such row keys. The scan starts from the table named by the optional first argument or covers the
 * whole catalog. After metaScan returns, the rows are deleted one by one through a catalog table
 * that is opened then and closed at the end.
 */
package com.evrovan.hbase.tool.hbck;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DeleteInvalidRegionInfoMain implements Tool {

    Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        // This list holds raw row keys rather than region info, since these rows have none to
        // decode.
        final List<byte[]> list = new LinkedList<byte[]>();
        byte[] usertablename = null;
        if (args.length > 0)
            usertablename = Bytes.toBytes(args[0]);

        MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitor() {
            public boolean processRow(Result rowResult) throws IOException {

                byte[] buff = rowResult.getValue(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
                if (buff == null) {
                    byte[] row = rowResult.getRow();
                    System.err.println("invalid region:" + Bytes.toStringBinary(row));
                    list.add(row);
                }
                // Every row returns true, so the scan never stops early here.
                return true;
            }
        };
        if (usertablename != null)
            MetaScanner.metaScan(conf, visitor, usertablename);
        else
            MetaScanner.metaScan(conf, visitor);

        HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
        for (byte[] b : list) {
            // A Delete built from the row key alone removes the whole row, with every family and
            // column.
            Delete delete = new Delete(b);
            meta.delete(delete);
        }
        meta.close();
        return 0;
    }

    public void usage() {
        System.out.println("Usage: hadoop " + DeleteInvalidRegionInfoMain.class.getCanonicalName() + " <table name>");
    }

    public static void main(String args[]) throws Exception {
        ToolRunner.run(HBaseConfiguration.create(), new DeleteInvalidRegionInfoMain(), args);
    }

}
