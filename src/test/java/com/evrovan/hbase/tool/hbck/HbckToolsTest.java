package com.evrovan.hbase.tool.hbck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.util.Tool;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evrovan.LocalHBase;

/** Each test works on its own table of regions ["", b), [b, d), [d, "") holding rows a, c, e (or those given) on disk. */
public class HbckToolsTest {
	static final byte[] F = Bytes.toBytes("f");
	static Configuration conf;
	static HTable meta;

	@BeforeClass
	public static void start() throws Exception {
		conf = LocalHBase.conf();
		meta = new HTable(conf, HConstants.META_TABLE_NAME);
	}

	static List<HRegionInfo> table(String name) throws Exception {
		return table(name, "a", "c", "e");
	}

	static List<HRegionInfo> table(String name, String... rows) throws Exception {
		HBaseAdmin admin = new HBaseAdmin(conf);
		HTableDescriptor td = new HTableDescriptor(name);
		td.addFamily(new HColumnDescriptor(F));
		admin.createTable(td, new byte[][] { Bytes.toBytes("b"), Bytes.toBytes("d") });
		HTable t = new HTable(conf, name);
		for (String row : rows)
			t.put(new Put(Bytes.toBytes(row)).add(F, F, Bytes.toBytes(row)));
		admin.flush(name);
		List<HRegionInfo> regions = new ArrayList<HRegionInfo>();
		for (HRegionInfo h : t.getRegionsInfo().keySet())
			regions.add(new HRegionInfo(h));
		return regions;
	}

	static void putInfo(HRegionInfo h) throws Exception {
		meta.put(new Put(h.getRegionName()).add(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, Writables.getBytes(h)));
	}

	/** An empty region [b, c) of the table, on disk and in .META. */
	static HRegionInfo emptyRegion(HRegionInfo like) throws Exception {
		HRegionInfo h = new HRegionInfo(like.getTableDesc(), Bytes.toBytes("b"), Bytes.toBytes("c"));
		HRegion r = HRegion.createHRegion(h, new Path(conf.get(HConstants.HBASE_DIR)), conf);
		r.close();
		r.getLog().closeAndDelete();
		putInfo(h);
		return h;
	}

	/** A .META. row without info:regioninfo. */
	static byte[] invalidRow(String table) throws Exception {
		byte[] row = Bytes.toBytes(table + ",zz,1");
		meta.put(new Put(row).add(HConstants.CATALOG_FAMILY, HConstants.SERVER_QUALIFIER, Bytes.toBytes("localhost:1")));
		return row;
	}

	static String run(Tool tool, String... args) throws Exception {
		tool.setConf(new Configuration(conf)); // MetaUtils sets client retries to 1
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			assertEquals(0, tool.run(args));
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void checkOfflineListsTheOfflineRegions() throws Exception {
		List<HRegionInfo> regions = table("hb_offline");
		regions.get(1).setOffline(true);
		putInfo(regions.get(1));
		String out = run(new CheckOfflineRegionMain(), "hb_offline");
		assertTrue(out, out.contains(regions.get(1).getRegionNameAsString()));
		assertFalse(out, out.contains(regions.get(0).getRegionNameAsString()));
		assertFalse(out, out.contains(regions.get(2).getRegionNameAsString()));
	}

	@Test
	public void checkRegionCircleReportsOverlapsAndHoles() throws Exception {
		List<HRegionInfo> regions = table("hb_circle");
		emptyRegion(regions.get(0));
		byte[] invalid = invalidRow("hb_circle");
		String out;
		try {
			out = run(new CheckRegionCircle(), "hb_circle");
		} finally {
			meta.delete(new Delete(invalid)); // the region-merge job's planning fails on such rows
		}
		assertTrue(out, out.contains("TooManyChildren forb") && out.contains("ThereIsAHoleAfterc"));
		assertFalse(out, out.contains("Parents") || out.contains("HoleBefore"));
	}

	@Test
	public void deleteEmptyRegionDropsTheEmptyOneOfRegionsSharingAStartKey() throws Exception {
		List<HRegionInfo> regions = table("hb_empty");
		HRegionInfo empty = emptyRegion(regions.get(0));
		run(new DeleteEmptyRegionMain(), "hb_empty");
		assertTrue(meta.get(new Get(empty.getRegionName())).isEmpty());
		FileSystem fs = FileSystem.get(conf);
		Path tableDir = new Path(conf.get(HConstants.HBASE_DIR), "hb_empty");
		assertFalse(fs.exists(new Path(tableDir, empty.getEncodedName())));
		assertTrue(fs.exists(new Path(tableDir, regions.get(1).getEncodedName())));
		assertInMeta(regions);
		assertEquals("c", Bytes.toString(new HTable(conf, "hb_empty").get(new Get(Bytes.toBytes("c"))).getValue(F, F)));
	}

	@Test
	public void deleteEmptyRegionKeepsOneWhenAllRegionsSharingAStartKeyAreEmpty() throws Exception {
		List<HRegionInfo> regions = table("hb_empties", "a", "e");
		HRegionInfo empty = emptyRegion(regions.get(0));
		run(new DeleteEmptyRegionMain(), "hb_empties");
		// [b, d) and [b, c) are both empty: [b, d) stays, so b to d is still covered
		assertTrue(meta.get(new Get(empty.getRegionName())).isEmpty());
		assertInMeta(regions);
	}

	@Test
	public void deleteInvalidRegionInfoDeletesRowsWithoutRegionInfo() throws Exception {
		List<HRegionInfo> regions = table("hb_invalid");
		byte[] row = invalidRow("hb_invalid");
		run(new DeleteInvalidRegionInfoMain(), "hb_invalid");
		assertTrue(meta.get(new Get(row)).isEmpty());
		assertInMeta(regions);
	}

	static void assertInMeta(List<HRegionInfo> regions) throws Exception {
		for (HRegionInfo h : regions)
			assertFalse(meta.get(new Get(h.getRegionName())).isEmpty());
	}
}
