/*
 * Tests HBase command-line tools against the local HBase given by LocalHBase.conf: a tool that
 * prints one row, a MapReduce dump tool that writes to files or to another table, a tool that
 * rewrites a region's row in the catalog table, and one that sets ZooKeeper ACLs on the master
 * node. source runs once per class and fills du_src, which every dump test reads. table creates a
 * table with the given families and opens it. put writes one cell at an explicit timestamp. Values
 * are stored as UTF-16LE, and the expected outputs show them decoded.
 */
package com.evrovan.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.mapred.JobClient;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.LocalHBase;

public class HBaseToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by all tests; set once in source before any test runs.
	 */
	static Configuration conf;
	static HBaseAdmin admin;

	static HTable table(String name, String... families) throws Exception {
		HTableDescriptor td = new HTableDescriptor(name);
		for (String f : families)
			td.addFamily(new HColumnDescriptor(f));
		admin.createTable(td);
		return new HTable(conf, name);
	}

	static void put(HTable t, String row, String column, long ts, byte[] value) throws Exception {
		// parseColumn splits "family:qualifier" at the colon, giving the two arrays used as family
		// and qualifier.
		byte[][] fq = KeyValue.parseColumn(Bytes.toBytes(column));
		t.put(new Put(Bytes.toBytes(row)).add(fq[0], fq[1], ts, value));
	}

	static byte[] utf16(String s) throws Exception {
		return s.getBytes("UTF-16LE");
	}

	@BeforeClass
	public static void source() throws Exception {
		conf = LocalHBase.conf();
		admin = new HBaseAdmin(conf);
		// k1 holds two versions of f:a (timestamps 5 and 10) plus f:b; k2's only cell is at
		// timestamp 20; k3 spans the content and comments families; k4 is a plain row.
		HTable t = table("du_src", "f", "comments", "content");
		put(t, "k1", "f:a", 5, utf16("v0"));
		put(t, "k1", "f:a", 10, utf16("v1"));
		put(t, "k1", "f:b", 10, utf16("\u4e2d"));
		put(t, "k2", "f:a", 20, utf16("v2"));
		put(t, "k3", "content:url", 10, utf16("http://a/"));
		put(t, "k3", "comments:c1", 10, utf16("x"));
		put(t, "k3", "comments:c2", 10, utf16("y"));
		put(t, "k4", "f:a", 10, utf16("v4"));
	}

	@Test
	public void tableUtilWritesTheChosenCellsOfOneRow() throws Exception {
		HTable t = table("tu_t", "f", "g");
		put(t, "r1", "f:a", 1, utf16("A"));
		put(t, "r1", "f:b", 1, utf16("B"));
		put(t, "r1", "g:c", 1, utf16("xy"));
		put(t, "r1", "g:d", 1, utf16("D"));
		put(t, "r2", "f:a", 1, utf16("other"));
		File out = new File(tmp.getRoot(), "row.txt");
		// -f takes either a whole family or one family:column, and -c names the charset used to
		// decode values. Neither r2 nor g:d may appear in the output.
		assertEquals(0, new HBaseTableUtil().run(new String[] { "tu_t", "r1", "-f", "f", "-f", "g:c", "-c", "utf-16le", "-o", out.getPath() }));
		// Each line is the column, two tabs and the decoded value, with columns in sorted order.
		assertEquals("f:a\t\tA\nf:b\t\tB\ng:c\t\txy\n", new String(Files.readAllBytes(out.toPath())));
	}

	/** Runs HBaseDumpUtil with OUT standing for a new output directory; returns its file, if any. */
	String dump(String... args) throws Exception {
		HBaseDumpUtil tool = new HBaseDumpUtil();
		// Each run gets its own copy of conf, so whatever the run sets on its configuration stays
		// out of the shared one.
		tool.setConf(new Configuration(conf));
		// The name counts the temp root's entries, so repeated calls in one test get new names:
		// the first call makes out0, and the next sees one entry and makes out1.
		File out = new File(tmp.getRoot(), "out" + tmp.getRoot().list().length);
		// Replaces the single "OUT" placeholder; a call without one would fail with an index of
		// -1.
		args[Arrays.asList(args).indexOf("OUT")] = out.getPath();
		assertEquals(0, tool.run(args));
		File part = new File(out, "part-r-00000");
		// Read as GBK. The result is null when the job wrote no part-r-00000, as in the count-only
		// run.
		return part.exists() ? new String(Files.readAllBytes(part.toPath()), "GBK") : null;
	}

	@Test
	public void dumpWritesRowsToOneFileThroughTheMapperHandler() throws Exception {
		// rows [k1, k3), 2 versions, time range [0, 15): k2's only cell is too new
		assertEquals("key:\nk1\nvalue:\nf:a\tv1\nf:a\tv0\nf:b\t\u4e2d\n\n",
				dump("-D", "htable.scan.start.row=k1", "-D", "htable.scan.end.row=k3", "du_src", "OUT", "2", "0", "15"));
		// With the qualifier-counting handler, the key is k3's content:url value and the value is
		// the count of its comments qualifiers, 2. No other row gives output.
		assertEquals("key:\nhttp://a/\nvalue:\n2\n",
				dump("-D", "mapper.output.handler=com.evrovan.mapreduce.lib.output.QualifierCounterOutputer", "du_src", "OUT"));
	}

	@Test
	public void dumpCountsRowsOnly() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Captures JobClient's log to find the counter line. The appender is removed in finally,
		// so later tests do not write into it.
		Logger.getLogger(JobClient.class).addAppender(appender);
		try {
			dump("-D", "output.only.count=true", "du_src", "OUT");
		} finally {
			Logger.getLogger(JobClient.class).removeAppender(appender);
		}
		// ROWS=4 counts k1 through k4; the failure message shows the whole log.
		assertTrue(log.toString(), log.toString().contains("ROWS=4"));
	}

	@Test
	public void dumpCopiesIntoAnotherTable() throws Exception {
		table("du_dst", "f", "g", "comments");
		dump("-D", "output.dump.to.file=false", "-D", "hbase.mapred.outputtable=du_dst", "-D", "hbase.mapreduce.scan.columns=f:a f:b comments",
				"-D", "output.columns=g:x", "-D", "output.directly.dump=true", "-D", "output.excluded.familyorcolumns=comments:c2", "-D",
				"output.key.len=1", "du_src", "OUT");
		TreeMap<String, String> cells = new TreeMap<String, String>();
		for (Result r : new HTable(conf, "du_dst").getScanner(new Scan()))
			for (KeyValue kv : r.raw())
				cells.put(Bytes.toString(kv.getRow()) + " " + Bytes.toString(kv.getFamily()) + ":" + Bytes.toString(kv.getQualifier()),
						new String(kv.getValue(), "UTF-16LE"));
		// Rows shrink to one key character (k1 becomes 1). f:a, newest version only, is written as
		// g:x. f:b and comments:c1 keep their names. comments:c2 is excluded.
		assertEquals("{1 f:b=\u4e2d, 1 g:x=v1, 2 g:x=v2, 3 comments:c1=x, 4 g:x=v4}",
				cells.toString());
	}

	@Test
	public void addRegionRewritesItsRegionRow() throws Exception {
		// Creates the table whose catalog row the tool rewrites; the tool takes no arguments.
		table("shopping.norm.hbase0", "f");
		AddRegion tool = new AddRegion();
		tool.setConf(conf);
		assertEquals(0, tool.run(new String[0]));
		Result r = new HTable(conf, HConstants.META_TABLE_NAME).get(new Get(
				Bytes.toBytes("shopping.norm.hbase0,,1323277466338.9249fd7708ff2f5613a9671a0d865bd8.")));
		HRegionInfo hri = Writables.getHRegionInfo(r.getValue(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER));
		// Compared through Bytes.toStringBinary, so non-printable bytes appear as \x escapes.
		assertEquals("3\\x145\\xE6lP\\x18\\x10lDRv\\x096JX", Bytes.toStringBinary(hri.getEndKey()));
	}

	@Test
	public void addAclGivesTheNamedHostsFullAccessToTheMasterNode() throws Exception {
		// A separate ZooKeeper session reads back the ACL the tool set and restores it afterwards.
		ZooKeeper zk = new ZooKeeperWatcher(conf, "acl test", null).getZooKeeper();
		try {
			assertEquals(0, new AddAcl().run(new String[] { "localhost", "no-such-host.invalid" }));
			// Anyone keeps READ and localhost's address gets ALL; the unresolvable host adds no
			// entry.
			assertEquals(Arrays.asList(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE),
					new ACL(ZooDefs.Perms.ALL, new Id("ip", "127.0.0.1"))),
					zk.getACL("/hbase/master", new Stat()));
		} finally {
			// the other test classes share this HBase
			zk.setACL("/hbase/master", ZooDefs.Ids.OPEN_ACL_UNSAFE, -1);
			zk.close();
		}
	}
}
