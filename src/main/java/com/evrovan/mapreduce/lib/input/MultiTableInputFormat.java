/*
 * Reads several HBase tables as one job input. setConf opens each table named in the
 * comma-separated table list, keeps the tables in a map by name, and builds one shared Scan,
 * either from a serialized scan or from the separate scan settings. getSplits cuts each table's
 * region start keys into row ranges and stores one split list per table. It then interleaves or
 * concatenates those lists according to the shuffling flag. createRecordReader copies the shared
 * scan, narrows it to the split's rows and points a reader at the split's table. setConf must run
 * first, since both of the other calls fail when no table was opened.
 */
package com.evrovan.mapreduce.lib.input;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableRecordReader;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.StringUtils;

/**
 * Convert HBase tabular data into a format that is consumable by Map/Reduce.
 * 
 * copy from TableInputFormat for reading multi hbase tables
 */
public class MultiTableInputFormat extends TableInputFormat implements Configurable{
  
  /** Job parameter that specifies the comma separated input tables. */
  public static final String INPUT_TABLE_LIST = "hbase.mapred.inputtablelist";
  
  public static final String INPUT_FILE_LIST = "hbase.mapred.inputfilelist";
  
  public static final String INPUT_TABLES_SHUFFLING = "hbase.mapred.inputtable.shuffling";
  
  public static final String COLUMN_LIST = "hbase.mapred.tablecolumns";
  
  private Configuration conf = null;
  private Scan scan = null;
  /**
   * Keyed by table name. A name listed twice opens the table twice but keeps one entry, so
   * getSplits makes splits for that table once.
   */
  private Map<String, HTable> tableMap = new HashMap<String, HTable>();
  private List<InputSplit> inputSplits = new ArrayList<InputSplit>();
  private TableRecordReader tableRecordReader;
  private int shuffleFactor = 1;
  private int splitIndex = 0;
  /**
   * One slot per configured table name, each holding an ArrayList of InputSplit. storeList fills
   * the slots in order, and shuffleSplit and concatSplit read all of them; a slot left unfilled
   * stays an empty list and adds nothing.
   */
  private Object splitList[];
  private boolean tableInputShuffling = true;
  
  private final Log LOG = LogFactory.getLog(MultiTableInputFormat.class);
  
  public Configuration getConf() {
    return conf;
  }

  /**
   * Each call takes the next slot. Only setConf resets splitIndex to zero.
   */
  void storeList(List<InputSplit> newList) {
    splitList[splitIndex] = newList;
    splitIndex++;
  }

  // interleaves the splits of all tables, one split of each table per round
  void shuffleSplit(List<InputSplit> inputSplit) {
    // Example: table A with splits a0, a1, a2 and table B with b0 give a0, b0, a1, a2. Null
    // entries are skipped, and the loop ends at the first index where no list has a value.
    int index = 0;
    while (true) {
      boolean valueAdded = false;
      for (int i = 0; i < splitList.length; i++) {
        if (index < ((ArrayList) splitList[i]).size() &&
            ((ArrayList) splitList[i]).get(index) != null) {
          inputSplit.add((InputSplit) ((ArrayList) splitList[i]).get(index));
          valueAdded = true;
        }
      }
      if (!valueAdded) {
        break;
      }
      index++;
    }
  }
  
  void concatSplit(List<InputSplit> inputSplit) {
    // Keeps each table's splits together, all of the first list and then all of the next.
    for (int i = 0; i < splitList.length; i++) {
      inputSplit.addAll((ArrayList) splitList[i]);
    }
  }
  
  protected void setHTable(HTable table) {
    this.tableMap.put(Bytes.toString(table.getTableName()), table);
  }
  
  /**
   * Allows subclasses to set the {@link TableRecordReader}.
   *
   * @param tableRecordReader A different {@link TableRecordReader}
   *   implementation.
   */
  protected void setTableRecordReader(TableRecordReader tableRecordReader) {
    this.tableRecordReader = tableRecordReader;
  }

  @Override
  public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit split, TaskAttemptContext context)
      throws IOException {
    // An empty map means setConf has opened no table.
    if (tableMap.size() == 0) {
      throw new IOException("Cannot create a record reader because of a"
          + " previous error. Please look at the previous logs lines from"
          + " the task's full log for more details.");
    }
    TableSplit tSplit = (TableSplit) split;
    // A reader set by setTableRecordReader is a single instance, reconfigured and returned for
    // every split; otherwise each call makes a new MultiTableRecordReader.
    TableRecordReader trr = this.tableRecordReader;
    // if no table record reader was provided use default
    if (trr == null) {
      trr = new MultiTableRecordReader();
    }
    
    // Copying the shared scan keeps the per-split start and stop rows off it, so each split starts
    // from the full configured scan.
    Scan sc = new Scan(this.scan);
    sc.setStartRow(tSplit.getStartRow());
    sc.setStopRow(tSplit.getEndRow());
    // The split carries its table's name, which picks the HTable opened in setConf.
    HTable table = tableMap.get(Bytes.toString(tSplit.getTableName()));
    trr.setScan(sc);
    trr.setHTable(table);
    trr.init();
    return trr;
  }
 
 
  // each split is added once; num is not used
  private void AddSplit(List<InputSplit> splits, InputSplit split, int num) {
    splits.add(split);
  }

  
  @Override
  public List<InputSplit> getSplits(JobContext job) throws IOException {
    if (tableMap.size() == 0) {
      throw new IOException("No table was provided.");
    }
    
    // Requested number of splits for each table, defaulting to 1.
    int numSplits = job.getConfiguration().getInt("mapred.map.tasks", 1);

    // Tables come in HashMap iteration order, not in the order of the configured list, so the
    // split order does not follow that list.
    for (HTable table: tableMap.values()) {
      byte[][] startKeys = table.getStartKeys();
      if (startKeys == null || startKeys.length == 0) { 
        throw new IOException("Expecting at least one region");
      }
      
      // Each split covers whole regions, so a table never gets more splits than it has regions.
      // With 10 requested and 5 regions, realNumSplits is 5.
      int realNumSplits = numSplits > startKeys.length ? startKeys.length : numSplits;
      int moreNumSplits = numSplits / startKeys.length;
      List<InputSplit> splits = new ArrayList<InputSplit>(realNumSplits);
      // Example with 5 regions and 2 splits: middle is 2 and 5 % 2 is 1. Split 0 takes regions 0
      // to 2, from key 0 up to key 3, and split 1 takes regions 3 and 4. The first length %
      // realNumSplits splits each take one extra region.
      int middle = startKeys.length / realNumSplits;
      int startPos = 0;
      for (int i = 0; i < realNumSplits; i++) {
        int lastPos = startPos + middle;
        lastPos = startKeys.length % realNumSplits > i ? lastPos + 1 : lastPos;
        // The host that serves the split's first region is recorded as the split's location.
        String regionLocation = table.getRegionLocation(startKeys[startPos]).
            getServerAddress().getHostname();
        InputSplit split = new TableSplit(table.getTableName(),
          startKeys[startPos],
          ((i + 1) < realNumSplits) ? startKeys[lastPos] : HConstants.EMPTY_START_ROW,
          regionLocation);
        AddSplit(splits, split, moreNumSplits);
        LOG.info("split: " + i + "->" + split);
        startPos = lastPos;
      }
      
      storeList(splits);
    }
    
    // The result collects into the inputSplits field and is returned from there.
    if (tableInputShuffling) {
      shuffleSplit(inputSplits);
    } else {
      concatSplit(inputSplits);
    }
    return inputSplits;

  }
  
  @Override
  public void setConf(Configuration job) {
    conf = job;
    String tableNames = conf.get(MultiTableInputFormat.INPUT_TABLE_LIST);
    System.out.println("tableNames= " + tableNames);
    
    // Shuffling stays on unless the configuration sets it to false.
    tableInputShuffling = conf.getBoolean(MultiTableInputFormat.INPUT_TABLES_SHUFFLING, true);
    
    String[] tableNameList = tableNames.split(",");
    // The slot count follows the names as listed, duplicates included.
    shuffleFactor = tableNameList.length;
    splitList = new Object[shuffleFactor];
    splitIndex = 0;
    for (int i = 0; i < splitList.length; i++) {
      splitList[i] = new ArrayList<InputSplit>();
    }
    
    try {
      // A table that cannot be opened fails the job instead of leaving its rows out.
      for (String tableName : tableNameList) {
        // Each table gets its own HBase configuration, built from the job's settings.
        this.setHTable(new HTable(HBaseConfiguration.create(job), tableName));
      }
    } catch (Exception e) {
      System.err.println("[Error] MultiTableInputFormat setConf fail: " + e);
      throw new RuntimeException(e);
    }
    
    Scan scan = null;
    // A serialized scan takes precedence; the separate scan settings below are read only when it
    // is absent.
    if (conf.get(TableInputFormat.SCAN) != null) {
      try {
        scan = this.convertStringToScan(conf.get(TableInputFormat.SCAN));
      } catch (IOException e) {
        System.err.println("[Error] MultiTableInputFormat convertStringToScan fail: " + e);
        throw new RuntimeException(e);
      }
    } else {
      try {
        scan = new Scan();

        if (conf.get(TableInputFormat.SCAN_COLUMNS) != null) {
          scan.addColumns(conf.get(TableInputFormat.SCAN_COLUMNS));
        }
        if (conf.get(TableInputFormat.SCAN_COLUMN_FAMILY) != null) {
          scan.addFamily(Bytes.toBytes(
              conf.get(TableInputFormat.SCAN_COLUMN_FAMILY)));
        }

        if (conf.get(TableInputFormat.SCAN_TIMESTAMP) != null)
        {
          scan.setTimeStamp(Long.parseLong(
              conf.get(TableInputFormat.SCAN_TIMESTAMP)));
        }

        // A time range is applied only when both its start and its end are set.
        if (conf.get(TableInputFormat.SCAN_TIMERANGE_START) != null
            && conf.get(TableInputFormat.SCAN_TIMERANGE_END) != null) {
          scan.setTimeRange(
              Long.parseLong(conf.get(TableInputFormat.SCAN_TIMERANGE_START)),
              Long.parseLong(conf.get(TableInputFormat.SCAN_TIMERANGE_END)));
        }

        if (conf.get(TableInputFormat.SCAN_MAXVERSIONS) != null) {
          scan.setMaxVersions(Integer.parseInt(
              conf.get(TableInputFormat.SCAN_MAXVERSIONS)));
        }

        if (conf.get(TableInputFormat.SCAN_CACHEDROWS) != null) {
          scan.setCaching(Integer.parseInt(
              conf.get(TableInputFormat.SCAN_CACHEDROWS)));
        }

        // Block caching is off unless the configuration turns it on.
        scan.setCacheBlocks((conf.getBoolean(
            TableInputFormat.SCAN_CACHEBLOCKS, false)));
      } catch (Exception e) {
        // A setting that does not parse fails the job instead of leaving the scan partly set.
        LOG.error(StringUtils.stringifyException(e));
        throw new RuntimeException(e);
      }
    }
    setScan(scan);
  }
  
  /**
   * Converts the given Base64 string back into a Scan instance.
   * 
   * @param base64  The scan details.
   * @return The newly created Scan instance.
   * @throws IOException When reading the scan instance fails.
   */
  private Scan convertStringToScan(String base64) throws IOException {
    // Reverses the scan's stored form: Base64 text becomes bytes, and Scan.readFields rebuilds the
    // scan from them.
    ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(base64));
    DataInputStream dis = new DataInputStream(bis);
    Scan scan = new Scan();
    scan.readFields(dis);
    return scan;
  }

  @Override
  public void setScan(Scan scan) {
    // Kept here as well as in the parent because createRecordReader copies this field for each
    // split.
    this.scan = scan;
    super.setScan(scan);
  }
}
