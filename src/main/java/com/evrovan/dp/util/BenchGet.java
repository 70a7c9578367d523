/*
 * Benchmarks random-key HBase reads. run starts 160 identical tasks on a thread pool, and each
 * task opens its own table handle and issues point gets in an endless loop, printing each row key
 * and its latency in nanoseconds. All tasks share the single Configuration that ToolRunner passes
 * in before run is called. No task ever returns, so run does not finish on its own.
 */
package com.evrovan.dp.util;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BenchGet implements Tool {
    private Configuration conf;
    
    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(HBaseConfiguration.create(),new BenchGet(), args));
    }
    
    public void setConf(Configuration conf){
        this.conf = conf;
    }
    public Configuration getConf() {
        return this.conf;
    }
    public int run(String[] args) throws Exception{
        
        // A SynchronousQueue holds no tasks, so each submit beyond the 10 core threads starts a
        // new thread. Exactly 160 submits fit the maximum of 160 threads, and one more would be
        // rejected.
        BlockingQueue<Runnable> queue = new SynchronousQueue<Runnable>();
        final ThreadPoolExecutor exec = new ThreadPoolExecutor(10, 160, 30l, TimeUnit.DAYS, queue);
        
        Configuration conf = getConf();
        String tableName = "dp_sa_query";
        
        Runnable run = new Runnable() {
            public void run() {
                Random rand = new Random();

                // Every task writes the same quorum value into the shared Configuration before it
                // opens its table.
                conf.set("hbase.zookeeper.quorum","zk1.example,zk2.example,zk3.example");
                
                // reopen the table and keep issuing random gets whenever an error occurs
                while(true) {
                    try {
                        HTable table = new HTable(conf,tableName);                        
                        for(;;) {
                            // Keys are the 8-byte encodings of random longs spread over the whole
                            // 64-bit range. toStringBinary escapes non-printable bytes for the log
                            // line.
                            byte[] row = Bytes.toBytes(rand.nextLong());
                            String rowstr = Bytes.toStringBinary(row);
                            Get get = new Get(row);

                            long t1 = System.nanoTime();
                            table.get(get);
                            long t2 = System.nanoTime();
                            System.out.println("get:" + rowstr + ", used time:" + (t2 - t1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        
        for (int i = 0; i < 160; ++i) {
            exec.submit(run);
        }
        // wait for the tasks, so main does not exit before the benchmark runs
        exec.shutdown();
        exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        return 0;
    }
}
