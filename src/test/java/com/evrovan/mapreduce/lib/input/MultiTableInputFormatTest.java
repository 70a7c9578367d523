package com.evrovan.mapreduce.lib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.LocalHBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.BeforeClass;
import org.junit.Test;

public class MultiTableInputFormatTest {
	static final String A = "i4_multi_a", B = "i4_multi_b";
	static final File DIR = new File("target/multi-table-test").getAbsoluteFile();
	static final List<String> rows = new ArrayList<String>();
	static Configuration conf;

	public static class RowMapper extends Mapper<ImmutableBytesWritable, Result, Text, NullWritable> {
		@Override
		protected void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException {
			context.write(new Text(Bytes.toString(row.get())), NullWritable.get());
		}
	}

	@BeforeClass
	public static void makeTables() throws Exception {
		conf = LocalHBase.conf();
		conf.set("hadoop.tmp.dir", new File(DIR, "hadoop").getPath());
		conf.setInt("jobclient.progress.monitor.poll.interval", 100);
		conf.set(MultiTableInputFormat.INPUT_TABLE_LIST, A + "," + B);
		makeTable(A, "a", 30, "a10", "a20");
		makeTable(B, "b", 10, "b05");
	}

	static void makeTable(String name, String prefix, int n, String... splitRows) throws Exception {
		HTableDescriptor desc = new HTableDescriptor(name);
		desc.addFamily(new HColumnDescriptor("f"));
		byte[][] splitKeys = new byte[splitRows.length][];
		for (int i = 0; i < splitRows.length; i++)
			splitKeys[i] = Bytes.toBytes(splitRows[i]);
		new HBaseAdmin(conf).createTable(desc, splitKeys);
		HTable table = new HTable(conf, name);
		for (int i = 0; i < n; i++) {
			String row = String.format("%s%02d", prefix, i);
			Put put = new Put(Bytes.toBytes(row));
			put.add(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v" + i));
			table.put(put);
			rows.add(row);
		}
		table.flushCommits();
		table.close();
	}

	@Test
	public void aJobOverTwoTablesReadsEveryRowOfBoth() throws Exception {
		Configuration c = new Configuration(conf);
		c.setInt("mapred.map.tasks", 1);
		Job job = new Job(c, "two tables");
		job.setInputFormatClass(MultiTableInputFormat.class);
		job.setMapperClass(RowMapper.class);
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		File out = new File(DIR, "out");
		FileUtil.fullyDelete(out);
		FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
		assertTrue(job.waitForCompletion(true));
		List<String> read = new ArrayList<String>();
		for (File f : out.listFiles())
			if (f.getName().startsWith("part-"))
				read.addAll(Files.readAllLines(f.toPath()));
		Collections.sort(read);
		assertEquals(rows, read);
	}

	@Test
	public void aRestartedScanGoesOnAfterTheLastRowHandedOut() throws Exception {
		MultiTableRecordReader reader = new MultiTableRecordReader();
		reader.setHTable(new HTable(conf, B));
		reader.setScan(new Scan());
		reader.init();
		assertTrue(reader.nextKeyValue());
		assertEquals("b00", Bytes.toString(reader.getCurrentKey().get()));
		// what nextKeyValue does on an IOException such as an expired scanner lease
		reader.restartScan();
		assertTrue(reader.nextKeyValue());
		assertEquals("b01", Bytes.toString(reader.getCurrentKey().get()));
		reader.close();
	}

	@Test(expected = RuntimeException.class)
	public void aTableThatCannotBeOpenedFailsTheSetup() throws Exception {
		Configuration c = new Configuration(conf);
		c.set(MultiTableInputFormat.INPUT_TABLE_LIST, A + ",i4_no_such_table");
		new MultiTableInputFormat().setConf(c);
	}

	static List<String> splits(boolean shuffling) throws Exception {
		Configuration c = new Configuration(conf);
		c.setInt("mapred.map.tasks", 10);
		c.setBoolean(MultiTableInputFormat.INPUT_TABLES_SHUFFLING, shuffling);
		MultiTableInputFormat format = new MultiTableInputFormat();
		format.setConf(c);
		List<String> list = new ArrayList<String>();
		for (InputSplit s : format.getSplits(new JobContext(c, new JobID()))) {
			TableSplit split = (TableSplit) s;
			list.add(Bytes.toString(split.getTableName()) + ":" + Bytes.toString(split.getStartRow()));
		}
		return list;
	}

	@Test
	public void splitsInterleaveTablesByDefaultAndFollowEachOtherWithoutShuffling() throws Exception {
		// one split per region: A has three, B two
		List<String> a = Arrays.asList(A + ":", A + ":a10", A + ":a20"), b = Arrays.asList(B + ":", B + ":b05");
		List<String> concatenated = splits(false);
		// the tables come in the order the format holds them
		List<String> first = concatenated.get(0).startsWith(A) ? a : b, second = first == a ? b : a;
		List<String> expected = new ArrayList<String>(first);
		expected.addAll(second);
		assertEquals(expected, concatenated);
		// a split of each table per round; the table with splits left goes on alone
		assertEquals(Arrays.asList(first.get(0), second.get(0), first.get(1), second.get(1), a.get(2)), splits(true));
	}
}
