/*
 * Checks that one table's live regions cover its key space without gaps or overlaps. Each region
 * becomes an edge from a node for its start key to a node for its end key, and nodes are shared
 * between equal keys. The empty first start key and the empty last end key therefore meet in one
 * node, so a well-formed table forms a single closed chain. run fills the map from a catalog scan,
 * then reports each node that has more than one, or no, incoming or outgoing region.
 */
package com.evrovan.hbase.tool.hbck;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

public class CheckRegionCircle implements Tool {

    Configuration conf;

    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }

    private static final class RegionMap {

        /**
         * Keys are stored as Bytes.toStringBinary text because byte arrays hash and compare by
         * identity, and equal keys from different regions would otherwise get separate nodes.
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
         * A warning is printed as soon as a second edge lands on either node. The result is always
         * true, and addRegion ignores it.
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
        // Exactly one argument, the table name, is required; otherwise usage is printed and -1 is
        // returned.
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
                // Catalog rows are ordered by table name. A larger name means the requested table
                // is already past, so false ends the scan, while rows with a smaller name are
                // skipped.
                int sts = Bytes.compareTo(hri.getTableDesc().getName(), tableName);
                if (sts > 0)
                    return false;
                else if (sts < 0)
                    return true;

                // Offline and split regions are left out, since a split region's range is taken
                // over by its daughters and would otherwise show as an overlap.
                if (!(hri.isOffline() || hri.isSplit()))
                    map.addRegion(hri);
                return true;
            }
        };

        MetaScanner.metaScan(conf, visitor);

        // Example: regions [""-b), [b-d) and [c-"") leave node d with no outgoing edge (a hole
        // after d) and node c with no incoming edge (a hole before c), while "" and b each have
        // one of both. HashMap iteration means the reports come in no key order.
        for (Map.Entry<String, RegionMapNode> entry : map.nodeMap.entrySet()) {
            RegionMapNode n = entry.getValue();

            if (n.inEdges.size() > 1) {
                System.out.println("\nTooManyParents for" + Bytes.toStringBinary(n.startKey));
                for (RegionMapEdge e : n.inEdges)
                    System.out.println("  " + e.info);
            } else if (n.inEdges.size() == 0) {
                System.out.println("\nThereIsAHoleBefore" + Bytes.toStringBinary(n.startKey));
            }
            if (n.outEdges.size() > 1) {
                System.out.println("\nTooManyChildren for" + Bytes.toStringBinary(n.startKey));
                for (RegionMapEdge e : n.outEdges)
                    System.out.println("  " + e.info);
            } else if (n.outEdges.size() == 0) {
                System.out.println("\nThereIsAHoleAfter" + Bytes.toStringBinary(n.startKey));
            }

        }

        return 0;
    }

    public void usage() {
        System.out.println("Usage: hadoop " + CheckRegionCircle.class.getCanonicalName() + " <table name>");
    }

    public static void main(String args[]) throws Exception {
        ToolRunner.run(HBaseConfiguration.create(), new CheckRegionCircle(), args);
    }

}
