/*
 * Builds merge input by scanning META once per configured table and pairing adjacent online
 * regions into MergePlans, each carrying a size limit of three quarters of that table's maximum
 * file size. getSplits first checks that the file system and HBase are reachable and that every
 * table is disabled, then collects plans from getListOfMetaRows. It groups the plans by the
 * hostname of each plan's first region into CombineRegionInputSplits of at most
 * hbase.mapreduce.mergestep plans. Every split is read through a CombineRegionRecordReader.
 */
package com.evrovan.hbase.tool.merge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * An {@link InputFormat} that scans META for adjacent regions of the input
 * tables and groups them into merge plans by region server location.
 */
public class TableRegionInputFormat extends
		InputFormat<LongWritable, MergePlan> {

	static final Log LOG = LogFactory.getLog(TableRegionInputFormat.class);

	/**
	 * Job parameter that specifies the input table.
	 */
	static final String TABLE_NAME_KEY = "hbase.mapreduce.inputtable";

	static final String MAX_FILE_SIZE = "hbase.mapreduce.maxfilesize.limit";

	@Override
	public RecordReader<LongWritable, MergePlan> createRecordReader(
			InputSplit inputSplit, TaskAttemptContext context)
			throws IOException, InterruptedException {
		return new CombineRegionRecordReader();
	}

	/**
	 * Sets the name of the input table.
	 * 
	 * @param conf
	 *            The {@link Configuration} instance to update.
	 * @param tableName
	 *            The name of the table to read.
	 */
	public static void setTableName(Configuration conf, String tableName) {
		conf.set(TABLE_NAME_KEY, tableName);
	}

	/**
	 * Hadoop's getStringCollection splits the stored value on commas, so several tables can be
	 * given as one comma-separated name string.
	 */
	public static Collection<String> getTableName(Configuration conf) {
		return conf.getStringCollection(TABLE_NAME_KEY);
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		Collection<String> tableNames = getTableName(conf);
		if (tableNames == null || tableNames.size() == 0) {
			throw new IOException(
					"you MUST specify table name by TableRegionInputFormat.setTableName(conf, tableNames)");
		}
		FileSystem fs = FileSystem.get(conf);
		LOG.info("Verifying that file system is available...");
		FSUtils.checkFileSystemAvailable(fs);
		LOG.info("Verifying that HBase is running...");
		HBaseAdmin.checkHBaseAvailable(conf);

		HBaseAdmin admin = new HBaseAdmin(conf);

		// Caps how many merge plans go into one split; it defaults to 2 and is separate from the
		// two regions per plan.
		int maxSize = conf.getInt("hbase.mapreduce.mergestep", 2);
		List<MergePlan> hris = new LinkedList<MergePlan>();
		for (String tableName : tableNames) {
			// Regions are opened outside the region servers, so every table must be disabled. One
			// enabled table fails planning for all tables.
			if (admin.isTableEnabled(tableName)) {
				LOG.fatal("table should be disabled first!!!" + tableName);
				throw new IOException("table should be disabled first!!!" + tableName);
			}
			byte[] tableNameArr = Bytes.toBytes(tableName);
			final long maxFileSize = admin.getTableDescriptor(tableNameArr)
					.getMaxFileSize();

			// Multiplying before dividing keeps integer precision; for example, a 256 MB maximum
			// file size gives a 192 MB limit.
			final long maxFileSizeLimit = 3 * maxFileSize / 4;
			HTable meta = new HTable(conf, HConstants.META_TABLE_NAME);
			// each merge plan holds a pair of regions
			List<MergePlan> temp = getListOfMetaRows(conf, meta, tableNameArr,
					2, maxFileSizeLimit);
			meta.close();
			hris.addAll(temp);
		}

		List<InputSplit> ret = new LinkedList<InputSplit>();
		HashMap<String, List<MergePlan>> map = new HashMap<String, List<MergePlan>>();
		// Plans on the same host are batched, and a full batch is flushed into a split before the
		// next plan is added. With maxSize 2 and plans A, B and C on one host, A and B fill the
		// list, C flushes [A, B] into a split, and C starts a new list.
		for (MergePlan ris : hris) {
			String key = ris.locations[0];
			List<MergePlan> list;
			if (map.containsKey(key)) {
				list = map.get(key);
				if (list.size() >= maxSize) {
					CombineRegionInputSplit cris = new CombineRegionInputSplit();
					cris.location = key;
					cris.splits = new ArrayList<MergePlan>(list.size());
					cris.splits.addAll(list); // copy instead of ==
					list.clear();
					ret.add(cris);
				}
			} else {
				list = new ArrayList<MergePlan>(maxSize);
				map.put(key, list);
			}
			list.add(ris);
		}
		// Any plans still in a host's list become one final, possibly smaller, split for that
		// host.
		for (Map.Entry<String, List<MergePlan>> entry : map.entrySet()) {
			String key = entry.getKey();
			List<MergePlan> list = entry.getValue();
			if (list.size() == 0)
				continue;
			CombineRegionInputSplit cris = new CombineRegionInputSplit();
			cris.location = key;
			cris.splits = new ArrayList<MergePlan>(list.size());
			cris.splits.addAll(list);
			list.clear();
			ret.add(cris);
		}
		return ret;
	}

	/**
	 * The visitor keeps a running group of contiguous regions across rows: a region joins the
	 * group only when its start key equals the previous region's end key, and otherwise the group
	 * restarts with it. When the group reaches maxSize it becomes a plan and is cleared, so plans
	 * never share regions. For example, contiguous R1 to R5 give [R1,R2] and [R3,R4], and R5 is
	 * left unmerged.
	 */
	List<MergePlan> getListOfMetaRows(Configuration conf, HTable meta,
			final byte[] tableName, final int maxSize,
			final long maxFileSizeLimit) throws IOException {
		final List<MergePlan> hris = new LinkedList<MergePlan>();

		MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitor() {

			private List<HRegionInfo> infos = new ArrayList<HRegionInfo>();
			private List<String> locations = new ArrayList<String>();

			@Override
			public boolean processRow(Result res) throws IOException {
				HRegionInfo hri = Writables.getHRegionInfo(res.getValue(
						HConstants.CATALOG_FAMILY,
						HConstants.REGIONINFO_QUALIFIER));
				// Skipped regions leave the group untouched, so a region before a split parent can
				// still pair with the next row if their keys meet.
				if (hri.isOffline() || hri.isSplit()) {
					return true;
				}

				// Rows of tables that sort before the target keep the scan going; the first row of
				// a later-sorting table returns false and ends the scan.
				int diff = Bytes.compareTo(hri.getTableDesc().getName(),
						tableName);
				if (diff != 0) {
					if (diff < 0) {
						// continue scanning
						return true;
					} else {
						// past the table, stop scanning
						return false;
					}
				}
				// The hostname alone is kept, so getSplits groups plans by host regardless of
				// port.
				String location = new HServerAddress(
						Bytes.toString(res.getValue(HConstants.CATALOG_FAMILY,
								HConstants.SERVER_QUALIFIER))).getHostname();
				if (infos.size() > 0) {
					HRegionInfo last = infos.get(infos.size() - 1);
					if (!Bytes.equals(last.getEndKey(), hri.getStartKey())) {
						// reset
						infos.clear();
						locations.clear();
					}
				}

				infos.add(hri);
				locations.add(location);
				int curr = infos.size();
				if (curr >= maxSize) {
					// Arrays are taken before the lists are cleared so the plan does not share the
					// visitor's reused lists.
					HRegionInfo[] infoArr = infos.toArray(new HRegionInfo[curr]);
					String[] locArr = locations.toArray(new String[curr]);
					infos.clear();
					locations.clear();

					MergePlan split = new MergePlan();
					split.setLocations(locArr);
					split.setRegionInfos(infoArr);
					split.setMaxFileSizeLimit(maxFileSizeLimit);

					hris.add(split);
				}
				return true;
			}
		};
		MetaScanner.metaScan(conf, visitor);
		return hris;
	}
}
