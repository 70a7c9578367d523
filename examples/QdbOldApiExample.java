import com.evrovan.mapred.lib.QdbInputFormat;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.IdentityMapper;

/**
 * An old-API job over every record of the listed qdb hosts, read through mapred.lib.QdbInputFormat.
 * Map-only: each record is written as a line of key and value bytes in hex.
 *
 * Run: bin/run examples/QdbOldApiExample.java <host:port[,host:port...]> <outdir>
 */
public class QdbOldApiExample {
    public static void main(String[] args) throws Exception {
        JobConf job = new JobConf();
        job.setJobName("qdb old api example");
        job.set(QdbInputFormat.INPUT_LIST, args[0]);
        job.setInputFormat(QdbInputFormat.class);
        job.setMapperClass(IdentityMapper.class);
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(BytesWritable.class);
        job.setOutputValueClass(BytesWritable.class);
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        JobClient.runJob(job);
    }
}
