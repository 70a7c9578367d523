/*
 * Writes a two-row HBase table and two identical text files, then checks how CompositeTestMain and
 * CompositeInputFormat combine them. makeInput runs once before both tests, against a local HBase
 * configuration that it also gives the job settings. The first test runs the tool through
 * ToolRunner and counts the Debug:: lines it prints to stdout. The second drives
 * CompositeInputFormat directly: a key's type is its converter's position in the configured list.
 * An unknown split type, or a converter whose input cannot be set up, makes the format throw.
 */
package com.evrovan.mapreduce.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrovan.LocalHBase;
import com.evrovan.mapred.MultiTypeWritableComparable;
import com.evrovan.mapreduce.lib.input.CompositeInputFormat;
import com.evrovan.mapreduce.lib.input.MultiTableInputFormat;
import com.evrovan.mapreduce.lib.input.QdbSplit;
import com.evrovan.mapreduce.lib.input.TableRecordReaderConverter;
import com.evrovan.mapreduce.lib.input.TextFileRecordReaderConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

public class CompositeTestMainTest {
    static final String TABLE = "i4_composite";
    static final File DIR = new File("target/composite-test").getAbsoluteFile();
    static final File TEXT = new File(DIR, "text");
    static Configuration conf;

    @BeforeClass
    public static void makeInput() throws Exception {
        conf = LocalHBase.conf();
        conf.set("hadoop.tmp.dir", new File(DIR, "hadoop").getPath());
        conf.setInt("jobclient.progress.monitor.poll.interval", 100);
        HTableDescriptor desc = new HTableDescriptor(TABLE);
        desc.addFamily(new HColumnDescriptor("f"));
        // The table has one family f; each row gets a single f:q cell holding "value of" plus the
        // row name.
        new HBaseAdmin(conf).createTable(desc);
        HTable table = new HTable(conf, TABLE);
        for (String row : new String[] {"r1", "r2"}) {
            Put put = new Put(Bytes.toBytes(row));
            put.add(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("value of " + row));
            table.put(put);
        }
        table.flushCommits();
        table.close();
        // DIR is cleared after the table is filled and before the text is written, which also
        // removes job output from earlier runs.
        FileUtil.fullyDelete(DIR);
        TEXT.mkdirs();
        // two files with the same lines: their keys (line offsets) meet in the reducer
        for (String name : new String[] {"f1", "f2"})
            Files.write(new File(TEXT, name).toPath(), "one\ntwo\nsix\n".getBytes());
    }

    static int count(List<String> lines, String regex) {
        int n = 0;
        for (String line : lines)
            if (line.matches(regex))
                n++;
        return n;
    }

    @Test
    public void textAndTableRecordsReachTheMapperTypedByConverterOrderAndTheReducerCountsThem() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        int ret;
        try {
            // The tool gets its own copy of conf, so settings it makes do not leak into the shared
            // configuration used by the second test.
            ret = ToolRunner.run(new Configuration(conf), new CompositeTestMain(),
                new String[] {TEXT.getPath(), TABLE, new File(DIR, "out").getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(0, ret);
        List<String> lines = Arrays.asList(printed.toString().split("\n"));
        // Three lines in each of two files give 6 text records typed 0; the two table rows are
        // typed 1. So in this tool's converter order, text comes first.
        assertEquals(6, count(lines, "Debug::type=0,.*"));
        assertEquals(2, count(lines, "Debug::type=1,.*"));
        // three offsets met twice each, two rows once each
        assertEquals(3, count(lines, "Debug::keylen=.*,sum=2"));
        assertEquals(2, count(lines, "Debug::keylen=.*,sum=1"));
        assertEquals(5, count(lines, "Debug::keylen=.*"));
    }

    static MultiTypeWritableComparable firstKey(CompositeInputFormat format, InputSplit split, TaskAttemptContext context)
        throws Exception {
        // The reader is closed after its first record, so each call opens and releases its own
        // HBase or file resources.
        RecordReader<MultiTypeWritableComparable, BytesWritable> reader = format.createRecordReader(split, context);
        reader.initialize(split, context);
        assertTrue(reader.nextKeyValue());
        MultiTypeWritableComparable key = reader.getCurrentKey();
        reader.close();
        return key;
    }

    @Test
    public void splitsAreTypedByTheirConverterPositionAndUnknownSplitsRejected() throws Exception {
        Configuration c = new Configuration(conf);
        // The table converter is listed first and the text converter second, so table keys get
        // type 0 and text keys type 1, the opposite of the tool's run above.
        c.set(CompositeInputFormat.COMPOSITE_RECORD_READER_CONVERTER_LIST,
            TableRecordReaderConverter.class.getName() + "," + TextFileRecordReaderConverter.class.getName());
        c.set(MultiTableInputFormat.INPUT_TABLE_LIST, TABLE);
        CompositeInputFormat format = new CompositeInputFormat();
        format.setConf(c);
        TaskAttemptContext context = new TaskAttemptContext(c, new TaskAttemptID());
        File f1 = new File(TEXT, "f1");
        // The split starts at byte 4 of f1, so the first record is "two" and its key is the 8-byte
        // long 4 with type 1.
        MultiTypeWritableComparable key = firstKey(format, new FileSplit(new Path(f1.getPath()), 4, f1.length() - 4, null), context);
        assertEquals(1, key.getType());
        assertEquals(4L, Bytes.toLong(key.getRealBytes()));
        // Empty start and end rows cover the whole table, so the first key is the first row, r1,
        // typed 0.
        key = firstKey(format, new TableSplit(Bytes.toBytes(TABLE), HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW, "localhost"),
            context);
        assertEquals(0, key.getType());
        assertEquals("r1", Bytes.toString(key.getRealBytes()));
        try {
            // No listed converter accepts a QdbSplit, so createRecordReader throws a
            // NullPointerException whose message names the split class.
            format.createRecordReader(new QdbSplit(), context);
            fail();
        } catch (NullPointerException e) {
            assertEquals("split type(" + QdbSplit.class.getName() + ") not found", e.getMessage());
        }
        // a converter whose format cannot be set up fails instead of leaving its input out
        c.set(MultiTableInputFormat.INPUT_TABLE_LIST, TABLE + ",i4_no_such_table");
        try {
            new CompositeInputFormat().setConf(c);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("i4_no_such_table"));
        }
    }
}
