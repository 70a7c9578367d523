/*
 * Removes empty regions that share a start key with other regions of one table. A catalog scan
 * builds a graph where each live region is an edge from its start-key node to its end-key node.
 * For each node with several outgoing regions, run picks the one reaching furthest and calls
 * checkAndDelete on the others. checkAndDelete opens a region, measures its largest store and,
 * when that is zero, deletes its catalog row and its directory. The log, catalog table and file
 * system are opened once after the scan, shared by every checkAndDelete call, and closed at the
 * end.
 */
package com.evrovan.hbase.tool.hbck;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.MetaUtils;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DeleteEmptyRegionMain implements Tool {

    Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }

    private static final class RegionMap {

        /**
         * Nodes are keyed by the binary-string form of the key because arrays hash by identity;
         * the empty first start key and the empty last end key share one node.
         */
        Map<String, RegionMapNode> nodeMap = new HashMap<String, RegionMapNode>();

        public void addRegion(HRegionInfo info) {
            tryInsert(info);
        }

        private RegionMapNode newNode(byte[] key) {
            String strkey = Bytes.toStringBinary(key);
            RegionMapNode ret;
            if (nodeMap.containsKey(strkey))
                ret = nodeMap.get(strkey);
            else {
                ret = new RegionMapNode(key);
                nodeMap.put(strkey, ret);
            }
            ret.startKey = key;
            return ret;
        }

        /**
         * A second edge on either node is reported right away, and the result is always true.
         */
        private boolean tryInsert(HRegionInfo info) {
            RegionMapNode node = newNode(info.getStartKey());
            RegionMapNode endNode = newNode(info.getEndKey());
            RegionMapEdge edge = new RegionMapEdge();
            edge.info = info;
            edge.start = node;
            edge.end = endNode;

            node.outEdges.add(edge);
            if (node.outEdges.size() > 1)
                System.err.println("region has multiple child:" + Bytes.toStringBinary(node.startKey));

            endNode.inEdges.add(edge);
            if (endNode.inEdges.size() > 1)
                System.err.println("region has multiple parent:" + Bytes.toStringBinary(endNode.startKey));
            return true;
        }

    }

    private static final class RegionMapNode {
        List<RegionMapEdge> inEdges = new LinkedList<RegionMapEdge>();
        byte[] startKey;
        List<RegionMapEdge> outEdges = new LinkedList<RegionMapEdge>();

        RegionMapNode(byte[] k) {
            this.startKey = k;
        }
    }

    static final class RegionMapEdge {
        RegionMapNode start;
        HRegionInfo info;
        RegionMapNode end;
    }

    public int run(String[] args) throws Exception {
        if (args.length != 1) {
            usage();
            return -1;
        }
        final RegionMap map = new RegionMap();
        final byte[] tableName = Bytes.toBytes(args[0]);
        MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitor() {
            public boolean processRow(Result rowResult) throws IOException {

                byte[] buff = rowResult.getValue(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
                if (buff == null) {
                    System.err.println("invalid region:" + Bytes.toStringBinary(rowResult.getRow()));
                    return true;
                }
                HRegionInfo hri = Writables.getHRegionInfo(buff);
                // Rows with a smaller table name are skipped, and the first larger name stops the
                // scan, which relies on the catalog being ordered by table name.
                int sts = Bytes.compareTo(hri.getTableDesc().getName(), tableName);
                if (sts > 0)
                    return false;
                else if (sts < 0)
                    return true;

                // Offline and split regions are skipped, so only regions in service count toward
                // the overlaps handled below.
                if (!(hri.isOffline() || hri.isSplit()))
                    map.addRegion(hri);
                return true;
            }
        };

        MetaScanner.metaScan(conf, visitor);

        // This one log serves every region that checkAndDelete opens, and it is closed after the
        // loop.
        HLog log = new MetaUtils(conf).getLog();
        HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
        FileSystem fs = FileSystem.get(conf);
        for (Map.Entry<String, RegionMapNode> entry : map.nodeMap.entrySet()) {
            RegionMapNode n = entry.getValue();

            // Only start keys with several outgoing regions are acted on; holes and multiple
            // parents are not reported here.
            if (n.outEdges.size() > 1) {
                System.out.println("\nTooManyChildren for" + Bytes.toStringBinary(n.startKey) + " size: "
                        + n.outEdges.size());
                // The region reaching furthest is checked last and kept when every other one was
                // deleted, so the key range stays covered.
                RegionMapEdge furthest = n.outEdges.get(0);
                // An empty end key means the region runs to the end of the table, so it beats any
                // other and is never replaced once chosen. Example: end keys d, "" and f pick the
                // region ending at "".
                for (RegionMapEdge e : n.outEdges) {
                    if (furthest.info.getEndKey().length > 0 && (e.info.getEndKey().length == 0
                            || Bytes.compareTo(e.info.getEndKey(), furthest.info.getEndKey()) > 0))
                        furthest = e;
                }
                // left counts the regions still present. Example: with three regions, if both
                // others are deleted, left is 1 and the furthest is kept; if one of them survives,
                // left is 2 and the furthest is deleted too when it is empty.
                int left = n.outEdges.size();
                for (RegionMapEdge e : n.outEdges) {
                    System.out.println("  " + e.info);
                    if (e != furthest && checkAndDelete(e.info, log, conf, meta, fs))
                        left--;
                }
                if (left > 1)
                    checkAndDelete(furthest.info, log, conf, meta, fs);

            }

        }
        meta.close();
        log.close();
        System.out.println("all done");
        return 0;
    }

    /**
     * Failures are printed per region and do not stop the caller's loop, so the remaining regions
     * are still checked. Returns true when the region was deleted.
     */
    private final boolean checkAndDelete(HRegionInfo info, HLog log, Configuration conf, HTable meta, FileSystem fs) {
        HRegion region;
        try {
            region = HRegion.openHRegion(info, log, conf);
            // Store sizes are non-negative, so a largest size of zero means every store of the
            // region is empty.
            long maxfile = region.getLargestHStoreSize();
            System.out.println("store site:" + maxfile + ", info: " + info);
            // The region is closed before anything is deleted, and its directory is still read
            // from the closed region object.
            region.close();
            if (maxfile == 0) {
                System.out.println("store site:" + maxfile + ", deleteing: " + info.getEncodedName());
                // The catalog row is removed first. If the directory delete that follows throws,
                // the exception is printed and false is returned even though the row is already
                // gone.
                removeRegionFromMeta(meta, info);
                fs.delete(region.getRegionDir(), true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void removeRegionFromMeta(HTable meta, HRegionInfo regioninfo) throws IOException {
        // This Delete covers every cell of the region's catalog row with a timestamp up to the
        // current time, and it takes no row lock.
        Delete delete = new Delete(regioninfo.getRegionName(), System.currentTimeMillis(), null);
        meta.delete(delete);
    }

    public void usage() {
        System.out.println("Usage: hadoop " + DeleteEmptyRegionMain.class.getCanonicalName() + " <table name>");
    }

    public static void main(String args[]) throws Exception {
        // Opening regions starts a non-daemon block cache thread, so exit explicitly.
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new DeleteEmptyRegionMain(), args));
    }

}
