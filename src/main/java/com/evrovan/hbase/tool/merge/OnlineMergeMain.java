package com.evrovan.hbase.tool.merge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionOfflineException;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Merge;
import org.apache.hadoop.hbase.util.MetaUtils;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Command-line tool that merges two regions of a live table. It marks them offline in .META.,
 * waits until they are no longer served, merges their files, then replaces their meta rows with
 * the merged one.
 */
public class OnlineMergeMain extends Configured implements Tool {
	static final Log LOG = LogFactory.getLog(Merge.class);
	private final Configuration conf;
	private volatile MetaUtils utils;
	private byte[] tableName; // Name of table
	private volatile byte[] region1;
	private volatile byte[] region2;
	private volatile boolean isMetaTable;
	private volatile boolean force;

	/** default constructor */
	public OnlineMergeMain() {
		this(HBaseConfiguration.create());
	}

	public OnlineMergeMain(Configuration conf) {
		super(conf);
		this.conf = conf;
		// Keeps client retries short: three tries, one second apart.
		this.conf.setInt("hbase.client.retries.number", 3);
		this.conf.setInt("hbase.client.pause", 1000);
	}

	/**
	 * Returns 0 on success. Returns -1 on bad arguments, an unavailable file system or cluster, a
	 * .META. target, or any merge failure.
	 */
	public int run(String[] args) throws Exception {
		if (parseArgs(args) != 0) {
			return -1;
		}

		// Verify file system is up.
		FileSystem fs = FileSystem.get(conf); // get DFS handle
		LOG.info("Verifying that file system is available...");
		try {
			FSUtils.checkFileSystemAvailable(fs);
		} catch (IOException e) {
			LOG.fatal("File system is not available", e);
			return -1;
		}

		// Verify HBase is up
		LOG.info("Verifying that HBase is running...");
		try {
			HBaseAdmin.checkHBaseAvailable(conf);
		} catch (MasterNotRunningException e) {
			LOG.fatal("HBase cluster must be on-line.");
			return -1;
		}

		// Initialize MetaUtils
		this.utils = new MetaUtils(conf);
		try {
			if (isMetaTable) {
				throw new Exception("Can't merge meta tables online");
			} else {
				mergeRegions();
			}
		} catch (Exception e) {
			LOG.fatal("Merge failed", e);
			return -1;
		} finally {
			if (this.utils != null) {
				this.utils.shutdown();
			}
		}
		return 0;
	}

	private void mergeRegions() throws IOException {
		// Only when this is true, the default, is the merged region assigned through the admin after
		// the meta rows are swapped.
		final boolean assignAfterMerge = conf.getBoolean("hbase.util.merge.assignAfterMerge", true);
		HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
		List<HRegionInfo> hris = new ArrayList<HRegionInfo>(2);
		hris.add(getRegionInfoAndCheck(region1, meta));
		hris.add(getRegionInfoAndCheck(region2, meta));

		HTable mergedTable = new HTable(conf, tableName);

		HLog log = utils.getLog(); // Get a logfile from ${HBASE_DIR}/.logs

		// Seed the log with a random sequence number.
		Random rand = new Random();
		long newvalue = rand.nextInt(10000);
		log.setSequenceNumber(newvalue);

		// Walks the list in pairs. With two entries it runs once, with i = 0.
		for (int i = 0; i < hris.size() - 1; i += 2) {
			HRegionInfo info1 = hris.get(i);
			HRegionInfo info2 = hris.get(i + 1);
			LOG.info("Merging regions " + info1.getRegionNameAsString() + " and "
					+ Bytes.toStringBinary(region2) + " in table " + Bytes.toString(tableName));
			// Unless forced, the end key of the first region must equal the
			// start key of the second one.
			if (!force && Bytes.compareTo(info1.getEndKey(), info2.getStartKey()) != 0) {
				LOG.warn("The two regions are not continious, Skipping...");
				continue;
			}

			// Probe Get on the first region's end key. checkRegionDown uses it to test whether a
			// server still answers for the region.
			Get get = new Get(info1.getEndKey());

			HBaseAdmin admin = new HBaseAdmin(conf);
			/*
			 * First take the regions down: 1. Mark them offline in meta
			 * 2. Close them in the region server 3. Make sure they're actually
			 * down 4. Verify from meta that they're offline
			 */
			offlineRegion(info1, meta);
			// Both rows are marked offline in meta before the close requests are sent.
			offlineRegion(info2, meta);

			// A RemoteException from the close is only printed. checkRegionDown below decides
			// whether the region is really gone.
			try {
				  admin.closeRegion(info1.getRegionName(), null);
				} catch (RemoteException ioe) {
				  ioe.printStackTrace();
				}

			try {
				  admin.closeRegion(info2.getRegionName(), null);
				} catch (RemoteException ioe) {
				  ioe.printStackTrace();
				}

			LOG.info("Making sure the region1 is down");

			checkRegionDown(mergedTable, info1, get);

			LOG.info("Making sure the region2 is down");

			checkRegionDown(mergedTable, info2, get);

			// Re-read from meta so the offline check sees the stored state, not the local copy
			// changed by offlineRegion.
			info1 = getRegionInfoAndCheck(info1.getRegionName(), meta);
			info2 = getRegionInfoAndCheck(info2.getRegionName(), meta);
			if (!info1.isOffline() || !info2.isOffline()) {
				LOG.fatal("info1 or info2 is still online! " + info1 + " " + info2);
				continue;
			}

			HRegion merged = null;
			// The regions are opened straight from the file system and write to this tool's own
			// log.
			HRegion r1 = HRegion.openHRegion(info1, log, conf);
			// Make sure r1 is still there, just to avoid any other
			// potential issues like a openHRegion failure
			if (!r1.getFilesystem().exists(r1.getRegionDir())) {
				throw new IOException("Region file doesn't exists on HDFS :" + r1.getRegionId());
			}
			String owner;
			String group;
			try {
				// r2 is opened inside the try, so r1 is closed even if opening r2 or the merge
				// fails.
				HRegion r2 = HRegion.openHRegion(info2, log, conf);
				// Make sure r2 is still there, just to avoid any other
				// potential issues like a openHRegion failure
				if (!r2.getFilesystem().exists(r2.getRegionDir())) {
					throw new IOException("Region file doesn't exists on HDFS :" + r2.getRegionId());
				}

				// Take care of permissions, normally r1 and r2 have the
				// same
				FileStatus status = r2.getFilesystem().getFileStatus(r2.getRegionDir());
				owner = status.getOwner();
				group = status.getGroup();

				try {
					merged = HRegion.merge(r1, r2);
				} finally {
					if (!r2.isClosed()) {
						r2.close();
					}
				}
			} finally {
				if (!r1.isClosed()) {
					r1.close();
				}
			}

			// Now merge of the two has been created.
			// Add the new region to meta.
			LOG.info("Adding " + merged.getRegionInfo() + " to " + ".META.");
			// Now remove from .META. the old region names

			while (true) {
				// Retries with no pause and no limit. The merged row is written before the old
				// rows are deleted, so a failure between the steps leaves the merged row in place,
				// and the retry repeats every step.
				try {

					// the bottom line is to write to the .META. table in two
					// steps:
					// 1. write the merged region in RECORD
					// 2. delete the two original regions
					updateRegionInfo(merged.getRegionInfo(), meta);
					removeRegionFromMeta(meta, info1);
					removeRegionFromMeta(meta, info2);
					break;
				} catch (Exception e) {
					// Retry until the meta update succeeds.
					LOG.warn("update meta failed!!!!", e);
				}
			}

			if (assignAfterMerge) {
				admin.assign(merged.getRegionName(), true);
			}

			merged.getFilesystem().setOwner(merged.getRegionDir(), owner, group);

			merged.close();
			// Advance the log sequence number.
			log.setSequenceNumber(log.getSequenceNumber() + 1);
		}
	}

	/**
	 * Returns the meta entry for a region name. Throws if the row has no region info or the region
	 * is a split parent.
	 */
	private HRegionInfo getRegionInfoAndCheck(byte[] regionName, HTable meta) throws IOException {
		HRegionInfo hri = getRegionInfo(regionName, meta);
		if (hri == null) {
			throw new NullPointerException("regionInfo is null using key " + Bytes.toStringBinary(regionName));
		}

		if (hri.isSplitParent()) {
			throw new IOException("region is splitting!!!" + hri);
		}
		return hri;
	}

	private HRegionInfo getRegionInfo(byte[] regionName, HTable meta) throws IOException {

		Get get = new Get(regionName);
		get.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
		Result res = meta.get(get);
		HRegionInfo info1 = res == null ? null : Writables.getHRegionInfo(res.getValue(
				HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER));
		return info1;
	}

	/**
	 * Loops until a get on the region fails with NotServingRegionException or
	 * RegionOfflineException. It sleeps 100 ms while the region still answers. Other remote errors
	 * retry at once.
	 */
	private void checkRegionDown(HTable mergedTable, HRegionInfo info1, Get get) throws IOException {
		while (true) {
			try {
				// A region's start key is its own; its end key belongs to the next region.
				HRegionLocation loc1 = mergedTable.getConnection().getRegionLocation(tableName, info1.getStartKey(), false);
				mergedTable.getConnection().getHRegionConnection(loc1.getServerAddress())
						.get(info1.getRegionName(), get);
				// No exception means the region is still being served;
				// wait and try again
				LOG.info("Waiting a bit until it's closed");
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex2) {
					LOG.error("Interrupted during the sleep", ex2);
				}
			} catch (RemoteException ex) {
				IOException ioe = ex.unwrapRemoteException();
				if (ioe instanceof NotServingRegionException
						|| ioe.getCause() instanceof NotServingRegionException) {
					return;
				}
			} catch (RegionOfflineException ex) { // The region is offline
				return;
			}
		}
	}

	private void offlineRegion(HRegionInfo r, HTable meta) throws IOException {

		// Changes the caller's HRegionInfo in place as well as the meta row.
		r.setOffline(true);
		updateRegionInfo(r, meta);
	}

	private void updateRegionInfo(HRegionInfo r, HTable meta) throws IOException {
		Put p = new Put(r.getRegionName());
		p.add(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, Writables.getBytes(r));
		meta.put(p);
	}

	private void removeRegionFromMeta(final HTable meta, final HRegionInfo regioninfo)
			throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removing region: " + regioninfo + " from " + meta);
		}
		// Deleting at the current time removes every cell of the row written at or before now.
		Delete delete = new Delete(regioninfo.getRegionName(), System.currentTimeMillis(), null);
		meta.delete(delete);
	}

	private int parseArgs(String[] args) throws IOException {
		GenericOptionsParser parser = new GenericOptionsParser(getConf(), args);

		String[] remainingArgs = parser.getRemainingArgs();
		// Takes three positional arguments and an optional fourth. Any fourth value, not only
		// "force", sets force.
		if (remainingArgs.length != 3 && remainingArgs.length != 4) {
			usage();
			return -1;
		}
		tableName = Bytes.toBytes(remainingArgs[0]);
		isMetaTable = Bytes.compareTo(tableName, HConstants.META_TABLE_NAME) == 0;

		int status = 0;
		// Region names may contain escaped binary bytes
		region1 = Bytes.toBytesBinary(remainingArgs[1]);
		region2 = Bytes.toBytesBinary(remainingArgs[2]);
		if (notInTable(tableName, region1) || notInTable(tableName, region2)) {
			status = -1;
		} else if (Bytes.equals(region1, region2)) {
			LOG.error("Can't merge a region with itself");
			status = -1;
		}
		if (remainingArgs.length == 4) {
			this.force = true;
		}
		return status;
	}

	private boolean notInTable(final byte[] tn, final byte[] rn) {
		// Region names begin with their table name and a delimiter, so the first tn.length bytes of
		// the region name are compared and the next byte must be the delimiter.
		if (rn.length <= tn.length || rn[tn.length] != HRegionInfo.DELIMITER
				|| WritableComparator.compareBytes(tn, 0, tn.length, rn, 0, tn.length) != 0) {
			LOG.error("Region " + Bytes.toString(rn) + " does not belong to table "
					+ Bytes.toString(tn));
			return true;
		}
		return false;
	}

	private void usage() {
		System.err.println("Usage: bin/hbase onlinemerge <table-name> <region-1> <region-2> [force]\n");
	}

	/**
	 * Main program
	 */
	public static void main(String[] args) {
		int status = 0;
		try {
			status = ToolRunner.run(new OnlineMergeMain(), args);
		} catch (Exception e) {
			LOG.error("exiting due to error", e);
			status = -1;
		}
		System.exit(status);
	}
}
