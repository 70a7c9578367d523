/*
 * Tests two tools against the standalone HBase from LocalHBase.conf, which both tests share within
 * the JVM. The first runs RebuildRootTable in-process and checks that the root table's row for the
 * first meta region was written during the run and holds that region's info. The second creates
 * the dp_sa_query table, starts BenchGet's main in a child JVM and passes once the child prints a
 * line beginning with "get:" while it is still running.
 */
package com.evrovan.dp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Writables;
import org.junit.Test;

import com.evrovan.LocalHBase;

public class DpToolsTest {

	@Test
	public void rebuildRootTableRewritesTheMetaRowFromItsRegionInfoFile() throws Exception {
		Configuration conf = LocalHBase.conf();
		// Taken before the run, so a timestamp at or after it shows the row was written by this
		// run rather than left over from startup.
		long before = System.currentTimeMillis();
		RebuildRootTable tool = new RebuildRootTable();
		tool.setConf(conf);
		assertEquals(0, tool.run(new String[0]));
		KeyValue kv = new HTable(conf, HConstants.ROOT_TABLE_NAME).get(new Get(HRegionInfo.FIRST_META_REGIONINFO.getRegionName()))
				.getColumnLatest(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
		assertTrue(kv.getTimestamp() >= before);
		assertEquals(HRegionInfo.FIRST_META_REGIONINFO, Writables.getHRegionInfo(kv.getValue()));
	}

	/** Started as its users start it: main, in a JVM of its own, with this JVM's options and class path. */
	@Test(timeout = 120000)
	public void benchGetKeepsGettingUntilStopped() throws Exception {
		HTableDescriptor td = new HTableDescriptor("dp_sa_query");
		td.addFamily(new HColumnDescriptor("f"));
		new HBaseAdmin(LocalHBase.conf()).createTable(td);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// The child gets this JVM's command-line options and class path, so it runs with the same
		// settings and finds BenchGet and its libraries.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(BenchGet.class.getName());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Lines before the first "get:" are skipped; readLine gives null once the child's
			// output ends, which the next assert reports.
			while ((line = out.readLine()) != null && !line.startsWith("get:"))
				;
			assertTrue("no get before the end", line != null);
			assertTrue(p.isAlive());
		} finally {
			// Ends the child whether the asserts pass or fail, and waits until it has exited
			// before the test returns.
			p.destroyForcibly().waitFor();
		}
	}
}
