package com.evrovan.hbase.tool.merge;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.hbase.util.MetaUtils;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Merges one pair of adjacent regions per map call, then writes "region1 region2" with the last
 * status reached as the output value.
 */
public final class RegionMergerMapper extends
		Mapper<LongWritable, MergePlan, Text, Text> {

	public static final Log LOG = LogFactory.getLog(RegionMergerMapper.class
			.getSimpleName());
	private ThreadPoolExecutor exec;
	private Configuration conf;
	private HLog log;
	private HTable meta;

	@Override
	protected void cleanup(Context context)
			throws IOException, InterruptedException {
		try {
			// The HLog is shared by every merge in this task, so it is only removed here; a failed
			// delete is logged and does not fail the task.
			log.closeAndDelete();
		} catch (IOException e) {
			LOG.warn("Failed to delete HLog");
		}
		this.exec.shutdown();
		meta.close();
		super.cleanup(context);
	}

	@Override
	protected void map(
			LongWritable key,
			MergePlan value,
			Context context)
			throws IOException, InterruptedException {

		// Only pairs of regions can be merged
		if (value.regionInfos.length != 2) {
			// A plan with any count other than two is echoed back as "badinput" plus its region
			// names, with an empty value.
			StringBuilder badinput = new StringBuilder("badinput");
			for (final HRegionInfo info : value.regionInfos) {
				badinput.append(" ").append(info.getRegionNameAsString());
			}
			String bad = badinput.toString();
			context.write(new Text(bad), new Text(""));
			LOG.info(bad);
			return;
		}

		final String region1 = value.regionInfos[0].getRegionNameAsString();
		final String region2 = value.regionInfos[1].getRegionNameAsString();
		final Text outKey = new Text(region1 + " " + region2);
		final long maxFileSizeLimit = value.getMaxFileSizeLimit();

		// Run the merge in a separate thread so this task can keep
		// reporting progress while waiting.
		final Callable<String> run = new Callable<String>() {

			@Override
			public String call() {
				// Open both regions to merge
				String status = "beforeStart";
				// Exceptions are caught and logged below, so the returned status names the last
				// step that finished. This tells how far META got when a merge fails.
				try {
					HRegion r1 = HRegion.openHRegion(
							value.regionInfos[0], log, conf);

					// Skip if region1 no longer exists on FS
					if (!r1.getFilesystem()
							.exists(r1.getRegionDir())) {
						r1.close();
						return "region1 dosen't exists on FS! wont' merge";
					}

					status = "opened Region1";
					LOG.info("opening region:" + r1.getRegionNameAsString());
					HRegion r2 = HRegion.openHRegion(
							value.regionInfos[1], log, conf);

					// Skip if region2 no longer exists on FS
					if (!r2.getFilesystem()
							.exists(r2.getRegionDir())) {
						r1.close();
						r2.close();
						return "region2 dosen't exists on FS! wont' merge";
					}

					status = "opened Region2";
					LOG.info("opening region:" + r2.getRegionNameAsString());

					// Get the size of new region
					// Adds the largest store of each region. For example, 300 MB plus 400 MB gives
					// 700 MB, which merges under a 768 MB limit. The test is strict, so a sum
					// equal to the limit is skipped.
					long newsize = r1.getLargestHStoreSize()
							+ r2.getLargestHStoreSize();
					status = "gotRegionSize";
					HRegion newRegion = null;

					// Start merging if new region size is LESS THAN limit
					if (newsize < maxFileSizeLimit) {
						LOG.info("start merging:" + region1 + " --and-- "
								+ region2);
						try {
							try {
								// Creates the new region on FS; meta is
								// updated below
								newRegion = HRegion.merge(r1, r2);

								status = "mergedIntoNewRegion(Old region is deleted, meta is inconsistent) NewRegion:"
										+ newRegion.getRegionNameAsString();
								LOG.info("finish merge:"
										+ region1
										+ " --and-- "
										+ region2
										+ ", old regions are cleared !!!! and new folder is "
										+ HRegion.getRegionDir(newRegion
												.getTableDir(),
												newRegion.getRegionInfo()));
							} finally {
								// Close the two old regions
								if (!r1.isClosed())
									r1.close();
							}
						} finally {
							if (!r2.isClosed())
								r2.close();
						}

						LOG.info("update META" + region1 + " --and-- "
								+ region2);
						// The new region goes into META before either old row is deleted. A
						// failure at any point therefore leaves the key range covered, by old
						// rows, new rows or both.
						updateRegionInfo(newRegion.getRegionInfo(), meta);

						status = "addNewReionToMeta(OldRegionsAreStillThere)) NewRegion:"
								+ newRegion.getRegionNameAsString();
						removeRegionFromMeta(meta, r1.getRegionInfo());
						status = "DeleteOneOldReionInMeta(OneOldRegionIsStillThere)) NewRegion:"
								+ newRegion.getRegionNameAsString();
						removeRegionFromMeta(meta, r2.getRegionInfo());

						status = "AllDone NewRegion:"
								+ newRegion.getRegionNameAsString();
						LOG.info("SUCC update META" + region1 + " --and-- "
								+ region2);

					} else {
						r1.close();
						r2.close();
						status = "MergeSkippedForSizeReason";
						LOG.info("Skipping " + region1 + " --and-- " + region2
								+ ", newSize:" + newsize
								+ " > maxFileSizeLImit:" + maxFileSizeLimit);
						return "Skipping: newSize:" + newsize
								+ " > maxFileSizeLimit:" + maxFileSizeLimit;
					}
				} catch (Exception e) {
					LOG.warn("Caught Exception while merging", e);
				}
				return status;
			}

		};

		String status = null;
		final Future<String> future = exec.submit(run);
		long spentTime = 0;
		// wait for process to complete
		final Object waitLock = new Object();
		// Nothing notifies waitLock, so each wait is a 4-second sleep. Each pass reports progress
		// so the framework does not kill the task while the merge runs.
		while (true) {
			// wakeup every 4 sec
			try {
				synchronized (waitLock) {
					waitLock.wait(4000);
				}
				if (future.isDone()) {
					// The future is already done, so this returns at once. Any exception here,
					// including an interrupt, becomes a "Failed:" status.
					status = future.get(1L, TimeUnit.MILLISECONDS);
					break;
				} else {
					spentTime++;
					context.progress();
					context.setStatus("waiting for merge operation"
							+ System.currentTimeMillis());
					// Every tenth 4-second tick is about 40 seconds.
					if (spentTime % 10 == 0)
						LOG.info("progress:" + outKey.toString() + " time:"
								+ spentTime * 4000);
				}
			} catch (Exception e) {
				status = "Failed:" + e.getLocalizedMessage();
				break;
			}
		}

		// Write result to output
		context.write(outKey, new Text(status));
		LOG.info(outKey.toString() + " " + status);

		// Advance the HLog sequence number
		this.log.setSequenceNumber(this.log.getSequenceNumber() + 1);
	}

	@Override
	protected void setup(Context context)
			throws IOException, InterruptedException {
		super.setup(context);

		this.conf = context.getConfiguration();

		// Get an HLog with a random starting sequence number
		Random rand = new Random();
		// The sequence number starts between 0 and 99 and is raised by one after each map call.
		long randSeqId = rand.nextInt(100);
		log = new MetaUtils(this.conf).getLog();
		log.setSequenceNumber(randSeqId);

		// Prepare a meta HTable
		this.meta = new HTable(conf, HConstants.META_TABLE_NAME);

		// Prepare the thread pool for merging
		this.exec = new ThreadPoolExecutor(2, 2, 600000, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>());

	}

	private void updateRegionInfo(HRegionInfo r, HTable meta)
			throws IOException {
		// The serialized HRegionInfo goes to info:regioninfo of the row named by the region.
		Put p = new Put(r.getRegionName());
		p.add(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER,
				Writables.getBytes(r));
		meta.put(p);
	}

	private void removeRegionFromMeta(HTable meta, HRegionInfo regioninfo)
			throws IOException {
		// Deletes the whole META row as of now; newer cells would survive.
		Delete delete = new Delete(regioninfo.getRegionName(),
				System.currentTimeMillis(), null);
		meta.delete(delete);
	}
}
