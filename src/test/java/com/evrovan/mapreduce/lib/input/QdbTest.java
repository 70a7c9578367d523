/*
 * Checks that the qdb input formats of both the new and the old MapReduce API read every record
 * from one or more qdb servers, each run as a separate JVM on a free port. startServer launches a
 * server and records its process in servers, which the @After method stopServers destroys once
 * each test ends. put writes records through QdbClient and returns the lines an identity job
 * should write for them. outputLines gathers a job's part files for comparison with those lines.
 * Other tests cover QdbSplit's byte encoding, and readers ending quietly when their server dies or
 * their split holds no scans.
 */
package com.evrovan.mapreduce.lib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.qdbtest.qdb_test;
import com.evrovan.qdbtest.qdb_test2;
import com.evrovan.tool.QdbClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.Task;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.After;
import org.junit.Test;

public class QdbTest {
	static final File DIR = new File("target/qdb-test").getAbsoluteFile();
	private final List<Process> servers = new ArrayList<Process>();

	/** Starts stubs/QdbServer.java as a child process and waits until its port accepts. */
	int startServer(int units) throws Exception {
		// Binding port 0 makes the OS pick a free port; it is closed again so the child process
		// can bind the same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		DIR.mkdirs();
		// Runs the server source file with the java launcher of the JVM running the tests, passing
		// the port and unit count; its combined stdout and stderr go to a per-port log file under
		// DIR.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/QdbServer.java", "" + port, "" + units)
				.redirectErrorStream(true).redirectOutput(new File(DIR, "qdb-" + port + ".log")).start();
		// The process is listed before the wait loop, so stopServers also kills a server that
		// never starts accepting.
		servers.add(p);
		// Tries to connect up to 300 times with 50 ms pauses, about 15 s in all, then gives up
		// with an IOException.
		for (int i = 0; i < 300; i++) {
			try {
				// A successful connection means the server is listening; the probe socket is
				// closed at once.
				new Socket("localhost", port).close();
				return port;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IOException("qdb stand-in did not start on port " + port);
	}

	@After
	public void stopServers() throws Exception {
		for (Process p : servers) {
			// waitFor after destroy makes sure the process has exited, and its port is free,
			// before the next test starts.
			p.destroy();
			p.waitFor();
		}
	}

	static Configuration jobConf() {
		Configuration conf = new Configuration();
		// Keeps the local job runner's scratch files under DIR, and the 100 ms poll interval makes
		// waitForCompletion notice the job's end sooner.
		conf.set("hadoop.tmp.dir", new File(DIR, "hadoop").getPath());
		conf.setInt("jobclient.progress.monitor.poll.interval", 100);
		return conf;
	}

	/** Puts n records key prefix+i, value "v"+i; returns the lines an identity job writes for them. */
	static List<String> put(int port, String prefix, int n) {
		// Every open and put must return 0, or the calling test fails here.
		QdbClient client = new QdbClient("localhost", port);
		assertEquals(0, client.open());
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			QdbClient.QdbData data = new QdbClient.QdbData();
			data.key = (prefix + i).getBytes();
			data.data = ("v" + i).getBytes();
			assertEquals(0, client.put(data, (short) 0, 0));
			// BytesWritable.toString prints bytes as space-separated hex pairs, and the tab is the
			// text output's default key/value separator, so these lines match what a zero-reducer
			// identity job writes.
			lines.add(new BytesWritable(data.key) + "\t" + new BytesWritable(data.data));
		}
		client.close();
		return lines;
	}

	static List<String> outputLines(File dir) throws IOException {
		List<String> lines = new ArrayList<String>();
		// Only part- files are read, so _SUCCESS and other job files are skipped; lines are sorted
		// because the order of map tasks, and so of output lines, is not fixed.
		for (File f : dir.listFiles())
			if (f.getName().startsWith("part-"))
				lines.addAll(Files.readAllLines(f.toPath()));
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void qdbTestPutsItsRecordsAndQdbTest2ReadsThemAll() throws Exception {
		// The child server gets 2000 units; the output check below expects qdb_test to report 2000
		// free before it writes 1000 records.
		int port = startServer(2000);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// qdb_test.main prints to System.out, so it is captured here and System.out is restored,
		// and qdb.address cleared, even if main throws.
		System.setOut(new PrintStream(printed, true));
		System.setProperty("qdb.address", "localhost:" + port);
		try {
			qdb_test.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.clearProperty("qdb.address");
		}
		assertTrue(printed.toString().startsWith("total=2000,free=2000,used=0\n"));
		// Splitting with limit -1 keeps trailing empty strings, so the part count minus one is the
		// number of separators: "ret=0\nret=0\n" gives 3 parts, so 2 successful puts.
		assertEquals(1000, printed.toString().split("ret=0\n", -1).length - 1);

		Configuration conf = jobConf();
		// what qdb_test2.main sets from qdb.address
		conf.set("qdb.input.list", "localhost:" + port);
		FileUtil.fullyDelete(new File(DIR, "out16"));
		// createSubmittableJob is called instead of qdb_test2.main, so the input list is set on
		// conf above by hand.
		Job job = qdb_test2.createSubmittableJob(conf, new String[] {DIR.getPath(), new File(DIR, "out16").getPath()});
		assertTrue(job.waitForCompletion(true));
		// The map input count must equal the 1000 puts counted above, so each record is read
		// exactly once.
		assertEquals(1000, job.getCounters().findCounter(Task.Counter.MAP_INPUT_RECORDS).getValue());
	}

	@Test
	public void bothQdbInputFormatsReadEachRecordOfEachHostOnce() throws Exception {
		// Two servers of 10 units each get 3 and 5 records; the 8 expected lines are sorted to
		// match outputLines.
		int port1 = startServer(10), port2 = startServer(10);
		List<String> expected = put(port1, "first", 3);
		expected.addAll(put(port2, "second", 5));
		Collections.sort(expected);
		String hosts = "localhost:" + port1 + ",localhost:" + port2;

		Configuration conf = jobConf();
		conf.set(QdbInputFormat.INPUT_LIST, hosts);
		Job job = new Job(conf);
		job.setInputFormatClass(QdbInputFormat.class);
		// Zero reducers make the map output go straight to the output format, one part file per
		// split.
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(BytesWritable.class);
		job.setOutputValueClass(BytesWritable.class);
		File out = new File(DIR, "out15new");
		FileUtil.fullyDelete(out);
		FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
		assertTrue(job.waitForCompletion(true));
		assertEquals(expected, outputLines(out));

		// the old-API job of examples/QdbOldApiExample.java
		JobConf old = new JobConf(jobConf());
		old.set(com.evrovan.mapred.lib.QdbInputFormat.INPUT_LIST, hosts);
		old.setInputFormat(com.evrovan.mapred.lib.QdbInputFormat.class);
		old.setMapperClass(IdentityMapper.class);
		old.setNumReduceTasks(0);
		old.setOutputKeyClass(BytesWritable.class);
		old.setOutputValueClass(BytesWritable.class);
		out = new File(DIR, "out15old");
		FileUtil.fullyDelete(out);
		org.apache.hadoop.mapred.FileOutputFormat.setOutputPath(old, new Path(out.getPath()));
		assertTrue(JobClient.runJob(old).isSuccessful());
		assertEquals(expected, outputLines(out));
	}

	@Test
	public void qdbSplitRoundTrip() throws Exception {
		// b keeps the default start and size, which the round trip below reads back as 0.
		QdbInputFormat.QdbScan a = new QdbInputFormat.QdbScan(), b = new QdbInputFormat.QdbScan();
		a.host = "qdb1.example";
		a.port = 9090;
		a.start = 5;
		a.size = 1L << 40;
		b.host = "h";
		b.port = 1;
		DataOutputBuffer out = new DataOutputBuffer();
		new QdbSplit(new QdbInputFormat.QdbScan[] {a, b}).write(out);
		// only the encoded bytes: the count, then per scan 4 + host bytes + 4 + 8 + 8
		assertEquals(4 + 36 + 25, out.getLength());
		QdbInputFormat.QdbScan[] many = new QdbInputFormat.QdbScan[200];
		Arrays.fill(many, a);
		// A second split is appended to the same buffer, so each readFields must consume exactly
		// its own bytes.
		new QdbSplit(many).write(out);
		DataInputBuffer in = new DataInputBuffer();
		in.reset(out.getData(), out.getLength());
		QdbSplit split = new QdbSplit();
		split.readFields(in);
		QdbInputFormat.QdbScan[] scans = split.getScanList();
		assertEquals(2, scans.length);
		// A size of 1L << 40 exceeds the int range, so this checks it is kept as a full long.
		assertEquals("qdb1.example:9090:5:" + (1L << 40), scans[0].host + ":" + scans[0].port + ":" + scans[0].start + ":" + scans[0].size);
		assertEquals("h:1:0:0", scans[1].host + ":" + scans[1].port + ":" + scans[1].start + ":" + scans[1].size);
		// the next split follows at once
		split.readFields(in);
		// The split object is reused, so its two-entry list must be replaced by the 200 scans just
		// read.
		assertEquals(200, split.getScanList().length);
		assertEquals("qdb1.example", split.getScanList()[199].host);
	}

	@Test
	public void qdbReadersEndWithoutErrorWhenTheServerFailsOrTheSplitIsEmpty() throws Exception {
		int port = startServer(10);
		put(port, "k", 3);
		Configuration conf = jobConf();
		conf.set(QdbInputFormat.INPUT_LIST, "localhost:" + port);
		QdbInputFormat format = new QdbInputFormat();
		format.setConf(conf);
		// With one host, the first split covers that host's scans; the old format gets a
		// split-count hint of 1.
		InputSplit split = format.getSplits(new JobContext(conf, new JobID())).get(0);
		TaskAttemptContext context = new TaskAttemptContext(conf, new TaskAttemptID());
		JobConf job = new JobConf(conf);
		com.evrovan.mapred.lib.QdbInputFormat oldFormat = new com.evrovan.mapred.lib.QdbInputFormat();
		oldFormat.configure(job);
		org.apache.hadoop.mapred.InputSplit oldSplit = oldFormat.getSplits(job, 1)[0];
		BytesWritable key = new BytesWritable(), value = new BytesWritable();

		RecordReader<BytesWritable, BytesWritable> reader = format.createRecordReader(split, context);
		reader.initialize(split, context);
		// Each reader reads one record first, so both hold an open connection when the server is
		// killed.
		assertTrue(reader.nextKeyValue());
		org.apache.hadoop.mapred.RecordReader<BytesWritable, BytesWritable> oldReader = oldFormat.getRecordReader(oldSplit, job, Reporter.NULL);
		assertTrue(oldReader.next(key, value));
		// the server goes away: next fails, and the readers end their input
		servers.get(0).destroy();
		servers.get(0).waitFor();
		// After the server is gone, next returns false in both APIs instead of throwing.
		assertFalse(reader.nextKeyValue());
		assertFalse(oldReader.next(key, value));
		// a reader that cannot open its host ends at once
		reader = format.createRecordReader(split, context);
		reader.initialize(split, context);
		// initialize does not throw when the host cannot be opened; the first nextKeyValue just
		// returns false.
		assertFalse(reader.nextKeyValue());
		assertFalse(oldFormat.getRecordReader(oldSplit, job, Reporter.NULL).next(key, value));
		// so does one over a split without scans
		QdbSplit empty = new QdbSplit(new QdbInputFormat.QdbScan[0]);
		// The new-API reader is used here without initialize, and still returns false for a split
		// with no scans.
		assertFalse(format.createRecordReader(empty, context).nextKeyValue());
		assertFalse(new com.evrovan.mapred.lib.QdbRecordReader(new com.evrovan.mapred.lib.QdbSplit(
				new com.evrovan.mapred.lib.QdbInputFormat.QdbScan[0]), job, Reporter.NULL).next(key, value));
	}
}
