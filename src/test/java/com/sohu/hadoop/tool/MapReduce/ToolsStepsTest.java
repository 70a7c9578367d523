/*
 * Calls map, reduce and getPartition directly with contexts built around an in-memory writer, so
 * every record a step writes lands in out as key, tab, value. mapContext and reduceContext clear
 * out before returning, so each context's output starts empty. The reduce context's input iterator
 * holds nothing, because reduce gets its values as an argument. combine runs ToolsMultiColReducer
 * on the fixed key pv::a and returns its single line.
 */
package com.sohu.hadoop.tool.MapReduce;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;
import org.junit.Test;

/**
 * The UV and top steps' mapper, combiner/reducer and partitioner, called as a task calls them.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ToolsStepsTest {
	Configuration conf = new Configuration();
	List<String> out = new ArrayList<String>();
	RecordWriter writer = new RecordWriter() {
		public void write(Object key, Object value) {
			// Joins the toString forms of key and value with a tab; this is the form every
			// assertion compares.
			out.add(key + "\t" + value);
		}

		public void close(TaskAttemptContext context) {
		}
	};
	// a reduce context reads its values from here; the tests hand them to reduce() themselves
	RawKeyValueIterator none = new RawKeyValueIterator() {
		public DataInputBuffer getKey() {
			return null;
		}

		public DataInputBuffer getValue() {
			return null;
		}

		public boolean next() {
			return false;
		}

		public void close() {
		}

		public Progress getProgress() {
			return null;
		}
	};

	Mapper.Context mapContext(Mapper mapper) throws Exception {
		out.clear();
		// Of the Context constructor's arguments only the configuration, attempt id and writer are
		// supplied, and the mapped lines come straight from the test.
		return mapper.new Context(conf, new TaskAttemptID(), null, writer, null, null, null);
	}

	Reducer.Context reduceContext(Reducer reducer, Class keyClass) throws Exception {
		out.clear();
		// keyClass and Text.class are the key and value classes the context is built with: Text
		// keys for the multi-column reducer, LongWritable ranks for the top reducer.
		return reducer.new Context(conf, new TaskAttemptID(), none, null, null, writer, null, null, null,
				keyClass, Text.class);
	}

	static List<Text> texts(String... values) {
		List<Text> texts = new ArrayList<Text>();
		for (String value : values) {
			texts.add(new Text(value));
		}
		return texts;
	}

	String combine(String... values) throws Exception {
		ToolsMultiColReducer reducer = new ToolsMultiColReducer();
		reducer.reduce(new Text("pv::a"), texts(values), reduceContext(reducer, Text.class));
		// Only the first line is returned; one key gives one output line.
		return out.get(0);
	}

	@Test
	public void uvMapperCountsVisitorKeysAndPassesOtherLines() throws Exception {
		ToolsUVMapper mapper = new ToolsUVMapper();
		Mapper.Context context = mapContext(mapper);
		// Worked cases: "(uv)::pv::index::111" becomes pv::index with uv=1, the last segment being
		// dropped. "clicks(uv)::pv::a::b::222" counts under clicks. A line without that prefix, or
		// "(uv)::nosuv" with no further segment, passes unchanged. "nokey" gains an empty value.
		for (String line : new String[] { "(uv)::pv::index::111\t", "clicks(uv)::pv::a::b::222\t", "pv::index\tpv=4",
				"pv::x(uv)::y::1\tpv=1", "nokey", "(uv)::nosuv\t" }) {
			mapper.map(new LongWritable(0), new Text(line), context);
		}
		assertEquals(Arrays.asList("pv::index\tuv=1", "pv::a::b\tclicks=1", "pv::index\tpv=4",
				"pv::x(uv)::y::1\tpv=1", "nokey\t", "(uv)::nosuv\t"), out);
	}

	@Test
	public void multiColReducerGivesTheSameSumsHoweverOftenItCombines() throws Exception {
		// pv sums to 2+3=5 and uv to 1; "junk" and "x=y", which hold no number, are ignored.
		assertEquals("pv::a\tpv=5&uv=1", combine("pv=2&uv=1", "pv=3", "junk", "x=y"));
		String whole = combine("pv=2&uv=1", "pv=3", "click=2&pv=1");
		// Columns come out sorted by name, joined by '&'.
		assertEquals("pv::a\tclick=2&pv=6&uv=1", whole);
		// Summing two partial results again gives the same line, so running it as a combiner
		// before the reducer leaves the totals unchanged.
		assertEquals(whole, combine(combine("pv=2&uv=1").split("\t")[1], combine("pv=3", "click=2&pv=1").split("\t")[1]));
		assertEquals("pv::a\t", combine(""));
	}

	@Test
	public void topStepRanksByItsColumnAndKeepsTheFirstLinesOfEachTable() throws Exception {
		// uigs.top.colume picks the column to rank by. setup must run after it is set and before
		// map.
		conf.set("uigs.top.colume", "uv");
		ToolsTopMapper mapper = new ToolsTopMapper();
		Mapper.Context context = mapContext(mapper);
		mapper.setup(context);
		for (String line : new String[] { "pv::a\tpv=5&uv=2", "pv::b\tpv=1", "notab=3" }) {
			mapper.map(new LongWritable(0), new Text(line), context);
		}
		// The rank key is that column's value, or 0 when it is absent; the whole line becomes the
		// value.
		assertEquals(Arrays.asList("2\tpv::a\tpv=5&uv=2", "0\tpv::b\tpv=1", "0\tnotab=3"), out);

		ToolsTopPartitionerClass partitioner = new ToolsTopPartitionerClass();
		for (int partitions = 2; partitions < 9; partitions++) {
			// Keys with the same text before the first "::" share a partition whatever their rank
			// and the partition count.
			assertEquals(partitioner.getPartition(new LongWritable(9), new Text("news::a\tpv=9"), partitions),
					partitioner.getPartition(new LongWritable(1), new Text("news::b::c\tpv=1"), partitions));
		}
		// The type is also found in a key without "::", and in a line without a tab.
		assertEquals(partitioner.getPartition(new LongWritable(9), new Text("news\tpv=9"), 7),
				partitioner.getPartition(new LongWritable(1), new Text("news::b"), 7));

		// Keeps two lines per type, so pv::c and pv::d are dropped while cl::x and cl::y stay. The
		// calls give ranks in descending order, the way the job sorts them.
		conf.set("uigs.top.num", "2");
		ToolsTopReducer reducer = new ToolsTopReducer();
		Reducer.Context reduceContext = reduceContext(reducer, LongWritable.class);
		reducer.setup(reduceContext);
		reducer.reduce(new LongWritable(5), texts("pv::a\tpv=5", "cl::x\tpv=5"), reduceContext);
		reducer.reduce(new LongWritable(3), texts("pv::b\tpv=3", "pv::c\tpv=3"), reduceContext);
		reducer.reduce(new LongWritable(1), texts("pv::d\tpv=1", "cl::y"), reduceContext);
		// The tab-less "cl::y" comes out as a key with an empty value.
		assertEquals(Arrays.asList("pv::a\tpv=5", "cl::x\tpv=5", "pv::b\tpv=3", "cl::y\t"), out);
	}
}
