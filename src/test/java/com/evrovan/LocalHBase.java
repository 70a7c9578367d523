package com.evrovan;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * One standalone HBase per test JVM, as bin/run's HMaster start makes it: ZooKeeper on 2181,
 * a master and a region server, rootdir under target/.
 */
public final class LocalHBase {
	private static Configuration conf;

	public static synchronized Configuration conf() throws Exception {
		if (conf == null) {
			File dir = new File("target/hbase-test").getAbsoluteFile();
			FileUtil.fullyDelete(dir);
			// conf/hbase-site.xml builds rootdir and the ZooKeeper dir from this
			System.setProperty("hbase.tmp.dir", dir.getPath());
			Configuration c = HBaseConfiguration.create();
			MiniZooKeeperCluster zk = new MiniZooKeeperCluster(c);
			zk.setClientPort(2181);
			zk.startup(new File(dir, "zookeeper"));
			new LocalHBaseCluster(c, 1, 1).startup();
			new HTable(c, HConstants.META_TABLE_NAME).close();
			conf = c;
		}
		return new Configuration(conf);
	}
}
