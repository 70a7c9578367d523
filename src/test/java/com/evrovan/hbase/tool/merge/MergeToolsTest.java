package com.evrovan.hbase.tool.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.LocalHBase;

public class MergeToolsTest {
	static final byte[] F = Bytes.toBytes("f");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static Configuration conf;
	static HBaseAdmin admin;

	@BeforeClass
	public static void start() throws Exception {
		conf = LocalHBase.conf();
		admin = new HBaseAdmin(conf);
	}

	/** A table split at the given keys, one row per split key and "a", flushed to disk. */
	static void table(String name, long maxFileSize, String... splits) throws Exception {
		HTableDescriptor td = new HTableDescriptor(name);
		td.addFamily(new HColumnDescriptor(F));
		td.setMaxFileSize(maxFileSize);
		byte[][] keys = new byte[splits.length][];
		for (int i = 0; i < splits.length; i++)
			keys[i] = Bytes.toBytes(splits[i]);
		admin.createTable(td, keys);
		HTable t = new HTable(conf, name);
		t.put(new Put(Bytes.toBytes("a")).add(F, F, Bytes.toBytes("a")));
		for (String row : splits)
			t.put(new Put(Bytes.toBytes(row)).add(F, F, Bytes.toBytes(row)));
		admin.flush(name);
	}

	/** The table's regions in .META., as "start-end" sorted by start key. */
	static List<String> chain(String table) throws Exception {
		List<String> l = new ArrayList<String>();
		for (HRegionInfo h : MetaScanner.listAllRegions(conf))
			if (h.getTableDesc().getNameAsString().equals(table))
				l.add(Bytes.toString(h.getStartKey()) + "-" + Bytes.toString(h.getEndKey()));
		return l;
	}

	static List<HRegionInfo> regions(String table) throws Exception {
		return new ArrayList<HRegionInfo>(new HTable(conf, table).getRegionsInfo().keySet());
	}

	@Test
	public void onlineMergeJoinsTwoRegionsOfAnEnabledTable() throws Exception {
		table("mg_online", 256L << 20, "m");
		List<HRegionInfo> r = regions("mg_online");
		assertEquals(0, new OnlineMergeMain(LocalHBase.conf()).run(new String[] { "mg_online", r.get(0).getRegionNameAsString(),
				r.get(1).getRegionNameAsString() }));
		assertEquals(Arrays.asList("-"), chain("mg_online"));
		// right after the tool, a new client with few retries scans both regions' rows
		Configuration fresh = new Configuration(conf);
		fresh.setInt("hbase.client.retries.number", 5);
		fresh.setLong("hbase.client.pause", 500);
		List<String> rows = new ArrayList<String>();
		for (Result res : new HTable(fresh, "mg_online").getScanner(F))
			rows.add(Bytes.toString(res.getValue(F, F)));
		assertEquals(Arrays.asList("a", "m"), rows);
	}

	@Test
	public void regionMergeJobMergesAdjacentPairsOfDisabledTables() throws Exception {
		table("mg_job", 256L << 20, "b", "c", "d", "e");
		table("mg_big", 1, "b");
		admin.disableTable("mg_job");
		admin.disableTable("mg_big");
		File out = new File(tmp.getRoot(), "out");
		RegionMergeMain tool = new RegionMergeMain();
		tool.setConf(LocalHBase.conf());
		assertEquals(0, tool.run(new String[] { "mg_job,mg_big", out.getPath() }));
		assertEquals(Arrays.asList("-c", "c-e", "e-"), chain("mg_job"));
		assertEquals(Arrays.asList("-b", "b-"), chain("mg_big"));
		List<String> status = new ArrayList<String>();
		for (File f : out.listFiles())
			if (f.getName().startsWith("part-"))
				for (String line : Files.readAllLines(f.toPath()))
					status.add(line.replaceAll("[^ \t]*,([a-z]*),[^ \t]*", "$1").replaceAll("newSize:.*", ""));
		Collections.sort(status);
		// "region1 region2<TAB>status", each region name (and "NewRegion:name") cut to its start key
		assertEquals(Arrays.asList(" b\tAllDone ", " b\tSkipping: ", "c d\tAllDone c"), status);
	}

	@Test
	public void inputFormatPairsAdjacentRegionsAndGroupsPlansPerHost() throws Exception {
		table("mg_plan", 256L << 20, "b", "c", "d", "e", "f");
		JobContext job = new JobContext(new Configuration(conf), new JobID());
		TableRegionInputFormat.setTableName(job.getConfiguration(), "mg_plan");
		try {
			new TableRegionInputFormat().getSplits(job);
			fail("an enabled table");
		} catch (IOException e) {
		}

		// without [b, c) in .META., ["", b) has no neighbour and the chain restarts at c
		HRegionInfo gone = regions("mg_plan").get(1);
		admin.disableTable("mg_plan");
		HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
		meta.delete(new Delete(gone.getRegionName()));
		List<String> plans = new ArrayList<String>();
		for (MergePlan p : new TableRegionInputFormat().getListOfMetaRows(conf, meta, Bytes.toBytes("mg_plan"), 2, 9))
			plans.add(Bytes.toString(p.regionInfos[0].getStartKey()) + Bytes.toString(p.regionInfos[1].getStartKey()) + p.maxFileSizeLimit);
		assertEquals(Arrays.asList("cd9", "ef9"), plans);

		// plans on hosts h1 h1 h2 h1 h1, two plans a split
		TableRegionInputFormat format = new TableRegionInputFormat() {
			List<MergePlan> getListOfMetaRows(Configuration c, HTable m, byte[] t, int max, long limit) {
				List<MergePlan> l = new ArrayList<MergePlan>();
				for (String host : new String[] { "h1", "h1", "h2", "h1", "h1" }) {
					MergePlan p = new MergePlan();
					p.setLocations(new String[] { host });
					p.setMaxFileSizeLimit(l.size() + 1);
					l.add(p);
				}
				return l;
			}
		};
		List<String> splits = new ArrayList<String>();
		for (InputSplit s : format.getSplits(job)) {
			String split = ((CombineRegionInputSplit) s).location + ":";
			for (MergePlan p : ((CombineRegionInputSplit) s).splits)
				split += p.maxFileSizeLimit;
			splits.add(split);
		}
		Collections.sort(splits);
		assertEquals(Arrays.asList("h1:12", "h1:45", "h2:3"), splits);
	}

	@Test
	public void plansAndSplitsSurviveSerializationWithNullLists() throws Exception {
		MergePlan empty = new MergePlan();
		empty.setMaxFileSizeLimit(7);
		MergePlan copy = WritableUtils.clone(empty, conf);
		assertNull(copy.locations);
		assertNull(copy.regionInfos);
		assertEquals(7, copy.maxFileSizeLimit);

		MergePlan full = new MergePlan();
		full.setLocations(new String[] { "h1", "h2" });
		full.setRegionInfos(new HRegionInfo[] { HRegionInfo.ROOT_REGIONINFO, HRegionInfo.FIRST_META_REGIONINFO });
		CombineRegionInputSplit split = new CombineRegionInputSplit();
		split.location = "h1";
		split.splits = Arrays.asList(full, empty);
		CombineRegionInputSplit splitCopy = WritableUtils.clone(split, conf);
		assertEquals("h1", splitCopy.location);
		copy = splitCopy.splits.get(0);
		assertEquals(Arrays.asList("h1", "h2"), Arrays.asList(copy.locations));
		assertEquals(Arrays.asList(full.regionInfos), Arrays.asList(copy.regionInfos));
		assertNull(splitCopy.splits.get(1).regionInfos);

		split.splits = null;
		assertNull(WritableUtils.clone(split, conf).splits);
	}
}
