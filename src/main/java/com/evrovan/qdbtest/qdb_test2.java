/*
 * Runs a Hadoop job that reads key/value pairs through QdbInputFormat and logs each one. main
 * stores the qdb server address from the qdb.address system property in the configuration under
 * QdbInputFormat.INPUT_LIST. createSubmittableJob then sets the mapper, output types, input format
 * and the two path arguments. The process exit code is 0 only when the job succeeds.
 */
package com.evrovan.qdbtest;

import com.evrovan.mapreduce.lib.input.QdbInputFormat;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class qdb_test2 {

    /**
     * Emits nothing: each record is only logged at error level with the key as text and both
     * lengths, so the job output holds no records.
     */
    static class QdbMapper extends Mapper<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {
        private Counter badCount;
        private static final Log LOG = LogFactory.getLog(QdbMapper.class);

        @Override
        protected void setup(Context context) {

        }

        @Override
        public void map(BytesWritable key,
            BytesWritable value,
            Context context) throws IOException, InterruptedException {
            // The key text is built from getLength bytes because the backing array may be longer
            // than the valid data.
            LOG.error("key="+new String(key.getBytes(), 0, key.getLength())+",keysize = " + key.getLength() + ",value length=" + value.getLength());
            LOG.error("key="+new String(key.getBytes(), 0, key.getLength())+",keysize = " + key.getLength() + ",value length=" + value.getLength());
            return;
        }
    }

    /**
     * Sets up the actual Job instance.
     * 
     * @param conf
     *            The current configuration.
     * @param args
     *            The command line parameters.
     * @return The newly created job instance.
     * @throws IOException
     *             When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
        throws IOException {
        // The current time in milliseconds is appended so each submitted job gets a different
        // name.
        Job job = new Job(conf, "word count" + System.currentTimeMillis());
        job.setJarByClass(qdb_test2.class);
        job.setMapperClass(QdbMapper.class);
        job.setOutputKeyClass(BytesWritable.class);
        job.setOutputValueClass(BytesWritable.class);

        job.setInputFormatClass(QdbInputFormat.class);
        // args[0] and args[1] must both be present; a missing argument throws
        // ArrayIndexOutOfBoundsException here.
        FileInputFormat.addInputPath(job, new Path(args[0]));
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        return job;
    }

    /**
     * Main entry point.
     * 
     * @param args
     *            The command line parameters.
     * @throws Exception
     *             When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        conf.set(QdbInputFormat.INPUT_LIST, 
            System.getProperty("qdb.address", "10.11.203.219:9090"));
        Job job = createSubmittableJob(conf, args);
        System.exit(job.waitForCompletion(true) ? 0 : 1);
    }

}
