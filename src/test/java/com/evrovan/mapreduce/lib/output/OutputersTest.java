/*
 * Tests two table outputers and a byte line writer by feeding them HBase Results and records, then
 * inspecting what they write. context builds a map Context whose RecordWriter appends each value
 * to out, and each key to keys when that list is given. Its reporter serves counters from a local
 * Counters object. kv gives every cell timestamp 7, and cells renders a Put as "row
 * family:qualifier=value@timestamp" in the Put's family-map order.
 */
package com.evrovan.mapreduce.lib.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.StatusReporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.junit.Test;

public class OutputersTest {

	static KeyValue kv(String row, String fam, String qual, String value) {
		return new KeyValue(Bytes.toBytes(row), Bytes.toBytes(fam), Bytes.toBytes(qual), 7L, Bytes.toBytes(value));
	}

	static String cells(Put put) {
		StringBuilder b = new StringBuilder(Bytes.toString(put.getRow()));
		for (List<KeyValue> l : put.getFamilyMap().values())
			for (KeyValue kv : l)
				b.append(' ').append(Bytes.toString(kv.getFamily())).append(':').append(Bytes.toString(kv.getQualifier()))
						.append('=').append(Bytes.toString(kv.getValue())).append('@').append(kv.getTimestamp());
		return b.toString();
	}

	/** A map task's context that keeps what is written; values go to out, keys (if given) to keys. */
	static Mapper.Context context(Configuration conf, final List<Object> keys, final List<Object> out) throws Exception {
		final Counters counters = new Counters();
		// Builds the inner Context through a Mapper instance; the nulls leave out a reader,
		// committer and split, since these tests only exercise writes and counters.
		return new Mapper<Object, Object, Object, Object>().new Context(conf, new TaskAttemptID(), null,
				new RecordWriter<Object, Object>() {
					public void write(Object key, Object value) {
						// With keys null, written keys are dropped and only values are kept.
						if (keys != null)
							keys.add(key);
						out.add(value);
					}

					public void close(TaskAttemptContext c) {
					}
				}, null, new StatusReporter() {
					public Counter getCounter(Enum<?> name) {
						// findCounter creates a counter on first use, so increments made by the
						// outputer are visible later through context.getCounter.
						return counters.findCounter(name);
					}

					public Counter getCounter(String group, String name) {
						return counters.findCounter(group, name);
					}

					public void progress() {
					}

					public void setStatus(String status) {
					}
				}, null);
	}

	@Test
	public void tableOutputerMapsColumnsByPositionAndKeepsTheLowKeyBytes() throws Exception {
		Configuration conf = new Configuration(false);
		conf.set("hbase.mapreduce.scan.columns", "f:a f f:z");
		conf.set("output.columns", "g:x h:y");
		conf.set("output.key.len", "3");
		conf.set("output.key.retainHighBytes", "false");
		final List<Object> puts = new ArrayList<Object>();
		Mapper.Context context = context(conf, null, puts);
		TableDefaultOutputer outputer = new TableDefaultOutputer();
		// f:a goes to g:x, the empty qualifier of f to h:y; f:b is not mapped and, without
		// output.directly.dump, dropped; f:z has no output column
		outputer.handleData(new ImmutableBytesWritable(Bytes.toBytes("abcdef")), new Result(new KeyValue[] {
				kv("abcdef", "f", "", "2"), kv("abcdef", "f", "a", "1"), kv("abcdef", "f", "b", "3"), kv("abcdef", "f", "z", "4") }), context);
		outputer.handleData(new ImmutableBytesWritable(Bytes.toBytes("ab")), new Result(new KeyValue[] { kv("ab", "f", "a", "5") }), context);
		assertEquals("abc g:x=1@7 h:y=2@7", cells((Put) puts.get(0)));
		assertEquals("ab g:x=5@7", cells((Put) puts.get(1)));

		// an output column naming only a family moves the cell into that family, keeping its qualifier
		conf.set("hbase.mapreduce.scan.columns", "f:b f:z");
		// Both output entries name only family k: f:b (position 0) becomes k:b and f:z (position
		// 1) becomes k:z; output.key.len is still 3, so row "ab" is unchanged.
		conf.set("output.columns", "k k:");
		new TableDefaultOutputer().handleData(new ImmutableBytesWritable(Bytes.toBytes("ab")),
				new Result(new KeyValue[] { kv("ab", "f", "b", "3"), kv("ab", "f", "z", "4") }), context(conf, null, puts));
		assertEquals("ab k:b=3@7 k:z=4@7", cells((Put) puts.get(2)));
	}

	@Test
	public void qualifierCounterCountsCommentsPerUrlAndSkipsARowWithoutUrl() throws Exception {
		List<Object> keys = new ArrayList<Object>(), values = new ArrayList<Object>();
		Mapper.Context context = context(new Configuration(false), keys, values);
		QualifierCounterOutputer counter = new QualifierCounterOutputer();
		// Row r2 has no content:url cell, so nothing is written for it and the counter is not
		// raised.
		counter.handleData(new ImmutableBytesWritable(Bytes.toBytes("r2")), new Result(new KeyValue[] { kv("r2", "comments", "c1", "z") }),
				context);
		// The url is stored as UTF-16LE bytes, yet the written key is checked as a UTF-8 string,
		// so the outputer re-encodes it.
		KeyValue url = new KeyValue(Bytes.toBytes("r1"), Bytes.toBytes("content"), Bytes.toBytes("url"), "http://u/".getBytes("UTF-16LE"));
		counter.handleData(new ImmutableBytesWritable(Bytes.toBytes("r1")),
				new Result(new KeyValue[] { kv("r1", "comments", "c1", "x"), kv("r1", "comments", "c2", "y"), url }), context);
		assertEquals(1, keys.size());
		assertEquals("http://u/", Bytes.toString(((ImmutableBytesWritable) keys.get(0)).get()));
		// r1 has two comments cells, so the value is the count "2" encoded as UTF-16LE.
		assertEquals("2", new String(((ImmutableBytesWritable) values.get(0)).get(), "UTF-16LE"));
		assertEquals(1, context.getCounter(QualifierCounterOutputer.Counter.ITEM_WITH_COMMENTS).getValue());
	}

	@Test
	public void byteOutputLabelsKeysAndValuesAndReencodesValuesToGbk() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Separator "|" and source encoding UTF-16LE; the expected bytes below are GBK.
		ByteOutputFormat.LineRecordWriter<Object, Object> writer = new ByteOutputFormat.LineRecordWriter<Object, Object>(
				new DataOutputStream(bytes), "|", "UTF-16LE");
		writer.write(new ImmutableBytesWritable(new byte[] { 'k', 0 }), new ImmutableBytesWritable("\u4e2da".getBytes("UTF-16LE")));
		// A record with a null key and a NullWritable value adds nothing to the expected output.
		writer.write(null, NullWritable.get());
		writer.write(NullWritable.get(), new Text("t"));
		writer.write(new ImmutableBytesWritable(Bytes.toBytes("k2")), null);
		writer.close(null);
		// Traced: each part is labelled "key:" or "value:" on its own line, the zero byte of k is
		// written as \x00, key and value are joined by "|", a NullWritable key or a null value
		// leaves its part out, and the UTF-16LE value is re-encoded so its non-ASCII character
		// appears in GBK.
		assertArrayEquals("key:\nk\\x00|value:\n\u4e2da\nvalue:\nt\nkey:\nk2\n".getBytes("GBK"), bytes.toByteArray());
	}
}
