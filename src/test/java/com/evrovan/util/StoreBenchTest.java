/*
 * Tests storing benchmark results in MySQL. StoreBenchInfo writes one benchInfo row per job.
 * StoreBenchGridmix2 writes a run into Gridmix2Info and its jobs into Gridmix2JobInfo, linked by
 * the run's generated id. DBManager reads the rows back for comparison. conf gives every object
 * the same bench.mysql connection settings. row joins a row's columns with '|'.
 */
package com.evrovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreBenchTest {
	static final String DB = "benchmark_issue6";

	static Configuration conf() {
		// false loads no default resources, so only these five keys are set.
		Configuration conf = new Configuration(false);
		conf.set("bench.mysql.host", "localhost");
		conf.set("bench.mysql.port", "3306");
		conf.set("bench.mysql.dbName", DB);
		conf.set("bench.mysql.user", "root");
		conf.set("bench.mysql.password", "");
		return conf;
	}

	@BeforeClass
	public static void freshSchema() throws Exception {
		// Connects without a database name, since the database may not exist yet.
		Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "");
		Statement st = c.createStatement();
		st.execute("CREATE DATABASE IF NOT EXISTS " + DB);
		// Dropping the tables once per class means ORDER BY id returns only the rows this class
		// writes.
		st.execute("DROP TABLE IF EXISTS " + DB + ".benchInfo, " + DB + ".Gridmix2JobInfo, " + DB + ".Gridmix2Info");
		c.close();
	}

	@Test
	public void storesBenchmarkJobs() throws Exception {
		Map<String, String> json = new LinkedHashMap<String, String>();
		json.put("maps", "10");
		json.put("time", "42");
		StoreBenchInfo info = new StoreBenchInfo(conf());
		// The second argument is stored as jobname and the fourth as jobtype, as the expected row
		// shows.
		assertTrue(info.storeToDB("job_1", "sort", json, "sort", Timestamp.valueOf("2012-03-04 05:06:07")));
		info.close();
		info = new StoreBenchInfo(conf());
		// A new instance and a null date still store a row, and an empty map is stored as {}.
		assertTrue(info.storeToDB("job_2", "wc", Collections.<String, String> emptyMap(), "wordcount", null));
		info.close();

		DBManager dbm = new DBManager(conf());
		ResultSet rs = dbm.ExecQuery("SELECT jobtype, jobid, jobname, json, jobdate FROM benchInfo ORDER BY id");
		assertTrue(rs.next());
		// The map becomes "key" : "value" pairs joined by commas without spaces, in the
		// LinkedHashMap's order.
		assertEquals("sort|job_1|sort|{\"maps\" : \"10\",\"time\" : \"42\"}", row(rs, 4));
		assertEquals(Timestamp.valueOf("2012-03-04 05:06:07"), rs.getTimestamp(5));
		assertTrue(rs.next());
		assertEquals("wordcount|job_2|wc|{}", row(rs, 4));
		assertFalse(rs.next());
		dbm.Destroy();
	}

	@Test
	public void storesAGridmix2RunAndItsJobs() throws Exception {
		StoreBenchGridmix2 store = new StoreBenchGridmix2(conf());
		// The arguments are start, end and execution times, then success, fail and total counts;
		// the return is the new row's id.
		int id = store.storeGridmix2Info(1000L, 5000L, 4000L, 2, 1, 3);
		assertTrue(id > 0);
		assertTrue(store.storeGridmix2JobInfo("job_1", "sort", Collections.singletonMap("maps", "10"), id));
		store.close();
		store = new StoreBenchGridmix2(conf());
		assertTrue(store.storeGridmix2JobInfo("job_2", "wc", Collections.<String, String> emptyMap(), id));
		int id2 = store.storeGridmix2Info(1L, 2L, 1L, 0, 0, 0);
		store.close();
		// The next run gets id + 1, even through a new instance, so ids come from the table's
		// auto-increment.
		assertEquals(id + 1, id2);

		DBManager dbm = new DBManager(conf());
		ResultSet rs = dbm.ExecQuery("SELECT id, startTime, endTime, execTime, successJob, failJob, totalJob FROM Gridmix2Info ORDER BY id");
		assertTrue(rs.next());
		assertEquals(id + "|1000|5000|4000|2|1|3", row(rs, 7));
		rs = dbm.ExecQuery("SELECT gridmix2id, jobid, jobname, json FROM Gridmix2JobInfo ORDER BY id");
		assertTrue(rs.next());
		assertEquals(id + "|job_1|sort|{\"maps\" : \"10\"}", row(rs, 4));
		assertTrue(rs.next());
		assertEquals(id + "|job_2|wc|{}", row(rs, 4));
		assertFalse(rs.next());
		dbm.Destroy();
	}

	/**
	 * Column 1 starts the string and columns 2 to columns follow, each after a '|'; a null column
	 * appears as "null".
	 */
	static String row(ResultSet rs, int columns) throws Exception {
		StringBuilder sb = new StringBuilder(rs.getString(1));
		for (int i = 2; i <= columns; i++)
			sb.append('|').append(rs.getString(i));
		return sb.toString();
	}
}
