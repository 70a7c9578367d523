/*
 * Runs a MapReduce job that scans an HBase table and, depending on configuration, either writes
 * the rows through one reducer to a ByteOutputFormat file, emits Puts through a map-only job to
 * TableOutputFormat, or discards map output when only counting. main passes the command line to
 * ToolRunner; run keeps the positional arguments and requires a table name and an output
 * directory; createSubmittableJob builds the Scan from optional arguments and -D keys, then wires
 * the mapper, reducer and output classes. The mapper and reducer classes do no row work
 * themselves: each loads a handler class named in the configuration during setup and passes every
 * record to it, so setup must run before map or reduce.
 */
package com.evrovan.tool;

import com.evrovan.hbase.mapreduce.NoTimeoutTableInputFormat;
import com.evrovan.mapreduce.lib.output.ByteOutputFormat;
import com.evrovan.mapreduce.lib.output.MapperDataHandler;
import com.evrovan.mapreduce.lib.output.ReducerDataHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Dump data from Hbase table
 */
public class HBaseDumpUtil extends Configured implements Tool {

	/**
	 * Reducer of the file-dump path: passes each row key and its grouped values to the handler
	 * loaded in setup, and catches any exception per row, so a bad row is reported on standard
	 * error with its key in escaped binary form without failing the task.
	 */
	static class Collector extends
			TableReducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable> {

		FSDataOutputStream out = null;
		/**
		 * Assigned only in setup; reduce depends on setup having run first.
		 */
		private ReducerDataHandler reducerOutputHandler;

		@Override
		public void reduce(ImmutableBytesWritable row, Iterable<ImmutableBytesWritable> values,
				Context context) throws IOException {

			try {
				reducerOutputHandler.handleData(row, values, context);
			} catch (Exception e) {
				System.err.println("[Error] Problem happened, row is " + Bytes.toStringBinary(row.get()));
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}

		/**
		 * Reads the handler class name from REDUCER_OUTPUT_HANDLER, falling back to the
		 * ReducerDirectOutputer default, and creates it with its no-argument constructor. Any
		 * loading or construction failure becomes an IOException, so the task fails at startup
		 * rather than row by row. This uses Class.forName, unlike the mappers, which go through
		 * getMapperHandlerInstance.
		 */
		protected void setup(Context context) throws IOException, InterruptedException {
			Configuration conf = context.getConfiguration();
			String outputHandlerName = conf.get(REDUCER_OUTPUT_HANDLER,
					"com.evrovan.mapreduce.lib.output.ReducerDirectOutputer");
			Class<? extends ReducerDataHandler> outputHandlerClass = null;
			try {
				outputHandlerClass = (Class<? extends ReducerDataHandler>) Class
						.forName(outputHandlerName);
				reducerOutputHandler = outputHandlerClass.newInstance();
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}

		}
	}

	public enum Counter {
		ROWS
	}

	/**
	 * Mapper for the file-dump path: hands each row key and its Result to the handler from setup,
	 * which defaults to DetailOutputer; a failing row is logged with its escaped key and then
	 * skipped.
	 */
	static class Exporter extends TableMapper<ImmutableBytesWritable, ImmutableBytesWritable> {
		private MapperDataHandler mapperOutputHandler;

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException {
			try {
				mapperOutputHandler.handleData(row, value, context);
			} catch (Exception e) {
				System.err
						.println("[Error] Problem happened, key is " + Bytes.toStringBinary(row.get()));
				e.printStackTrace();
			}
		}

		protected void setup(Mapper.Context context) throws IOException, InterruptedException {
			Configuration conf = context.getConfiguration();
			String outputHandlerName = conf.get(MAPPER_OUTPUT_HANDLER,
					"com.evrovan.mapreduce.lib.output.DetailOutputer");
			mapperOutputHandler = getMapperHandlerInstance(outputHandlerName);
		}
	}

	/**
	 * Mapper for the map-only path, with Put as its output value type; the handler defaults to
	 * TableDefaultOutputer. Unlike Exporter, a failing row prints only the stack trace, without
	 * the row key.
	 */
	static class TableExporter extends TableMapper<ImmutableBytesWritable, Put> {
		private MapperDataHandler mapperOutputHandler;

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException {
			try {
				mapperOutputHandler.handleData(row, value, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void setup(Mapper.Context context) throws IOException, InterruptedException {
			Configuration conf = context.getConfiguration();
			String outputHandlerName = conf.get(MAPPER_OUTPUT_HANDLER,
					"com.evrovan.mapreduce.lib.output.TableDefaultOutputer");
			mapperOutputHandler = getMapperHandlerInstance(outputHandlerName);
		}
	}

	private static final Log LOG = LogFactory.getLog(HBaseDumpUtil.class);
	public final static String NAME = "export";
	public final static String OUTPUT_COLUMNS = "output.columns";
	public final static String COUNT_ROW = "output.count.row";
	public final static String ONLY_COUNT = "output.only.count";
	public final static String MAPPER_OUTPUT_HANDLER = "mapper.output.handler";
	public final static String REDUCER_OUTPUT_HANDLER = "reducer.output.handler";
	public final static String START_ROW = "htable.scan.start.row";
	public final static String END_ROW = "htable.scan.end.row";

	/**
	 * Loads the class through the thread's context class loader, falling back to this class's own
	 * loader when none is set, and creates it with its no-argument constructor; any failure is
	 * rethrown as an IOException that keeps the cause.
	 */
	private static MapperDataHandler getMapperHandlerInstance(String outputHandlerName)
			throws IOException {
		Class<? extends MapperDataHandler> outputHandlerClass = null;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = HBaseDumpUtil.class.getClassLoader();
			}
			outputHandlerClass = (Class<? extends MapperDataHandler>) cl.loadClass(outputHandlerName);
			return outputHandlerClass.newInstance();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the Scan with its Writable serialization and Base64-encodes the bytes, so it can
	 * travel as a string in the job configuration under TableInputFormat.SCAN.
	 */
	public static String convertScanToString(Scan scan) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		scan.write(dos);
		return Base64.encodeBytes(out.toByteArray());
	}

	/**
	 * Inverse of convertScanToString: the string must come from that same serialization, or
	 * readFields will fail or read a different scan.
	 */
	public static Scan convertStringToScan(String base64) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(base64));
		DataInputStream dis = new DataInputStream(bis);
		Scan scan = new Scan();
		scan.readFields(dis);
		return scan;
	}

	/**
	 * Wires a table-scanning mapper into the job by hand. It sets the input format and the mapper,
	 * sets the map output types only when they are non-null, and stores the table name and the
	 * serialized Scan under the keys TableInputFormat reads. addDependencyJars ships the jars of
	 * the classes configured so far, so it runs last.
	 */
	public void initTableMapperJob(String table, Scan scan,
			Class<? extends TableMapper> mapper, Class<? extends WritableComparable> outputKeyClass,
			Class<? extends Writable> outputValueClass, Job job) throws IOException {
		job.setInputFormatClass(NoTimeoutTableInputFormat.class);
		if (outputValueClass != null) {
			job.setMapOutputValueClass(outputValueClass);
		}
		if (outputKeyClass != null) {
			job.setMapOutputKeyClass(outputKeyClass);
		}

		job.setMapperClass(mapper);
		job.getConfiguration().set(TableInputFormat.INPUT_TABLE, table);
		job.getConfiguration().set(TableInputFormat.SCAN, convertScanToString(scan));
		job.setJarByClass(HBaseDumpUtil.class);
		TableMapReduceUtil.addDependencyJars(job);
	}

	/**
	 * args[0] is the table and args[1] the output directory. args[2] to args[4] optionally set the
	 * maximum versions (default 1) and a time range start (default 0) and end (default
	 * Long.MAX_VALUE). For example {t, /out, 3, 1000} keeps up to 3 versions with timestamps from
	 * 1000 upward. A non-numeric optional argument throws NumberFormatException.
	 */
	public Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
		String tableName = args[0];
		Path outputDir = new Path(args[1]);
		Job job = new Job(conf, NAME + "_" + tableName);
		job.setJobName(NAME + "_" + tableName);

		job.setJarByClass(Exporter.class);
		// Set optional scan parameters
		Scan s = new Scan();
		int versions = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		s.setMaxVersions(versions);
		long startTime = args.length > 3 ? Long.parseLong(args[3]) : 0;
		long endTime = args.length > 4 ? Long.parseLong(args[4]) : Long.MAX_VALUE;
		s.setTimeRange(startTime, endTime);
		// Block caching is off so that this one-pass scan does not displace blocks cached on the
		// region servers.
		s.setCacheBlocks(false);
		if (conf.get(START_ROW) != null) {
			// Row bounds are parsed from the escaped binary form, so \x12\x34 becomes two bytes;
			// HBase treats the stop row as exclusive.
			byte[] startRow = Bytes.toBytesBinary(conf.get(START_ROW));
			s.setStartRow(startRow);
		}

		if (conf.get(END_ROW) != null) {
			byte[] endRow = Bytes.toBytesBinary(conf.get(END_ROW));
			s.setStopRow(endRow);
		}

		if (conf.get(TableInputFormat.SCAN_COLUMNS) != null) {
			// Takes a space-separated list of family or family:qualifier names.
			s.addColumns(conf.get(TableInputFormat.SCAN_COLUMNS));
		}

		LOG.info("verisons=" + versions + ", starttime=" + startTime + ", endtime=" + endTime);
		// ONLY_COUNT takes precedence over output.dump.to.file: with both set to true, the job
		// runs map-only with NullOutputFormat.
		boolean dumpToFile = conf.getBoolean("output.dump.to.file", true);
		boolean onlyCount = conf.getBoolean(ONLY_COUNT, false);
		if (dumpToFile && !onlyCount) {
			// map rows to bytes and collect them into a single file through one reducer
			initTableMapperJob(tableName, s, Exporter.class,
					ImmutableBytesWritable.class, ImmutableBytesWritable.class, job);
			// initTableReducerJob sets the reducer and TableOutputFormat; the setOutputFormatClass
			// call below replaces that format with ByteOutputFormat, so these steps must stay in
			// this order.
			TableMapReduceUtil.initTableReducerJob(tableName, Collector.class, job);
			job.setNumReduceTasks(1);
			job.setOutputFormatClass(ByteOutputFormat.class);
			job.setOutputKeyClass(ImmutableBytesWritable.class);
			job.setOutputValueClass(ImmutableBytesWritable.class);
		} else {
			// map-only job: write Puts to a table, or discard output when only counting
			initTableMapperJob(tableName, s, TableExporter.class,
					ImmutableBytesWritable.class, Put.class, job);
			job.setNumReduceTasks(0);
			if (onlyCount) {
				job.setOutputFormatClass(NullOutputFormat.class);

			} else {
				// TableOutputFormat writes to the table named by its own output-table property
				// (hbase.mapred.outputtable in usage), not to the scanned table.
				job.setOutputFormatClass(TableOutputFormat.class);
			}
			job.setOutputKeyClass(ImmutableBytesWritable.class);
			job.setOutputValueClass(Put.class);
		}

		// The output path is set on every path, including the map-only ones whose output formats
		// write no files.
		FileOutputFormat.setOutputPath(job, outputDir);
		return job;
	}

	/**
	 * Prints to standard error an error line, only when the message is non-empty, followed by the
	 * argument syntax and the -D keys it lists.
	 */
	private static void usage(final String errorMsg) {
		if (errorMsg != null && errorMsg.length() > 0) {
			System.err.println("ERROR: " + errorMsg);
		}
		System.err
				.println("Usage: HBaseDumpUtil [-D <property=value>]* <tablename> <outputdir> "
		        +"[<versions> [<starttime> [<endtime>]]]\n");
		System.err.println("  Note: -D properties will be applied to the conf used. ");
		System.err
				.println("  Additionally, the following SCAN properties can be specified");
		System.err.println("  to control/limit what is exported..");
		System.err
				.println("   -D hbase.mapreduce.scan.columns=<columnName1 columnName2 ... columnNameN>");
		System.err
				.println("   -D hbase.mapred.outputtable=<dumping destination table name>");
		System.err
				.println("   -D output.columns=<output columns name, using space as delimiter>");
		System.err.println("   -D output.dump.to.file=<ture/false>");
		System.err.println("   -D data.codec=<UTF-16LE GBK...>");
		System.err.println("   -D output.directly.dump=<false/true>");
		System.err
				.println("   -D output.excluded.familyorcolumns=<output columns name, using space as delimiter>");
		System.err.println("   -D output.count.row=<false/true>");
		System.err.println("   -D " + ONLY_COUNT + "=<false/true>");
		System.err.println("   -D " + MAPPER_OUTPUT_HANDLER + "=<class name of output handler>");
		System.err.println("   -D " + REDUCER_OUTPUT_HANDLER + "=<class name of output handler>");
		System.err
				.println("   -D " + START_ROW + "=<scan start row>, e.g. \\x12\\x34");
		System.err
				.println("   -D " + END_ROW + "=<scan end row>, e.g. \\x12\\x34");
		System.err
				.println("   -D otherhbase.zookeeper.quorum=<other hbase zookeeper quorum >");
		System.err
				.println("   -D sourcehbase.zookeeper.quorum=<source hbase zookeeper quorum >");
		System.err.println("   -D output.key.len=<output key length>");
		System.err.println("   -D output.key.retainHighBytes=<true/false>");
	}

	/**
	 * GenericOptionsParser applies -D options to conf, which createSubmittableJob then reads, and
	 * returns only the positional arguments. Fewer than two prints usage and returns -1; otherwise
	 * the result is 0 on job success and 1 on failure.
	 */
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		String[] otherArgs =
				new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length < 2) {
			usage("Wrong number of arguments: " + otherArgs.length);
			return -1;
		}
		Job job = createSubmittableJob(conf, otherArgs);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * HBaseConfiguration.create layers the HBase settings over Hadoop's; the tool's return value
	 * becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		int result = ToolRunner.run(conf, new HBaseDumpUtil(), args);
		System.exit(result);

	}

}
