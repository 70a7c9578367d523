/*
 * Configures and submits a job that reads files under one text directory together with rows of one
 * or more HBase tables through CompositeInputFormat. The mapper emits MultiTypeWritableComparable
 * keys with BytesWritable values, and the reducer writes its results to the output directory. Both
 * input sources are named in the Configuration before the Job is created from it.
 */
package com.evrovan.mapreduce.test;

import com.evrovan.mapred.MultiTypeWritableComparable;
import com.evrovan.mapreduce.lib.input.CompositeInputFormat;
import com.evrovan.mapreduce.lib.input.MultiTableInputFormat;
import com.evrovan.mapreduce.lib.input.TableRecordReaderConverter;
import com.evrovan.mapreduce.lib.input.TextFileRecordReaderConverter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Runs CompositeTestMapper and CompositeTestReducer over text files and HBase tables read as one
 * input: text records carry type 0 and table rows type 1, the order of the converter list.
 */
public class CompositeTestMain extends Configured implements Tool {

    public int run(String[] args) throws Exception {
        // Exactly three arguments are needed: the text directory, the comma-separated tables and
        // the output directory. Otherwise the usage is printed and -1 returned.
        if (args.length != 3) {
            System.err.println("Usage: CompositeTestMain <textdir> <table[,table...]> <outdir>");
            return -1;
        }
        Configuration conf = getConf();
        // Both settings go into conf before new Job copies it; set after that, they would have to
        // go through job.getConfiguration().
        conf.set(CompositeInputFormat.COMPOSITE_RECORD_READER_CONVERTER_LIST,
            TextFileRecordReaderConverter.class.getName() + "," + TableRecordReaderConverter.class.getName());
        conf.set(MultiTableInputFormat.INPUT_TABLE_LIST, args[1]);
        Job job = new Job(conf, "composite test");
        job.setJarByClass(CompositeTestMain.class);
        // Only the text directory is given as a file input path, while the tables reach the input
        // format through INPUT_TABLE_LIST set above.
        FileInputFormat.addInputPath(job, new Path(args[0]));
        job.setInputFormatClass(CompositeInputFormat.class);
        job.setMapperClass(CompositeTestMapper.class);
        job.setReducerClass(CompositeTestReducer.class);
        // The map output types are set apart from the job's final output types, which are left
        // unset here and keep Hadoop's defaults.
        job.setMapOutputKeyClass(MultiTypeWritableComparable.class);
        job.setMapOutputValueClass(BytesWritable.class);
        FileOutputFormat.setOutputPath(job, new Path(args[2]));
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        // HBaseConfiguration.create() adds the HBase settings that the table input needs to the
        // configuration that run receives.
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new CompositeTestMain(), args));
    }
}
