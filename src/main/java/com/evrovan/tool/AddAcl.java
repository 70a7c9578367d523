/*
 * Replaces the ZooKeeper ACL on the /hbase/master node so that anyone can read it and each host
 * named on the command line gets full permissions. run resolves each argument to an IP address
 * inside a task on a thread pool, builds the ACL list and calls setACL through an HBase
 * ZooKeeperWatcher. The caller blocks on the task's Future, so a failure in the task surfaces from
 * get as an ExecutionException.
 */
package com.evrovan.tool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

public class AddAcl implements Tool {
    
    private Configuration conf; 

    public static void main(String[] args) throws Exception {
        try {
            // On a normal return System.exit ends the process with run's status, so the finally
            // block runs only when an exception escapes, and it then exits with 1.
            System.exit(ToolRunner.run(HBaseConfiguration.create(), new AddAcl(), args));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(1);
        }


    }
    
    @Override
    public void setConf(Configuration conf) {
        this.conf = conf; 
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        // A fresh HBase configuration is built with the client port forced to 2181, so the
        // configuration passed through setConf is not used here.
        final Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.property.clientPort", "2181");
        
        final String[] hosts = args;
        BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();
        ThreadPoolExecutor exec = new ThreadPoolExecutor(1, 100, 1, TimeUnit.MINUTES, workQueue);
        List<Future<Integer>> fl = new ArrayList<Future<Integer>>(1);
        fl.add(exec.submit(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                final String zkName = "master acl setter";
                final ZooKeeperWatcher wrapper = new ZooKeeperWatcher(conf, zkName, null);
                
                List<ACL> acls = new LinkedList<ACL>();
                
                acls.add(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE));

                for (String arg : hosts) {
                    try {                        
                        String ip = InetAddress.getByName(arg).getHostAddress();
                        acls.add(new ACL(ZooDefs.Perms.ALL, new Id("ip", ip)));
                        System.err.println("add host :" + arg + " , ip: " + ip);
                    } catch (Exception e) {
                        System.err.println("failed to resolve :" + arg + " , ignoring...");
                        e.printStackTrace();
                    }
                }
                
                // Version 0 makes ZooKeeper apply the change only if the node's ACL version is
                // still 0; otherwise setACL throws.
                wrapper.getZooKeeper().setACL("/hbase/master",acls, 0);
                return 0;
            }
            
        }));
        
        
        for (Future<Integer> f : fl) {
            System.out.println(" result: " + f.get());
        }
        return 0;
    }

}
