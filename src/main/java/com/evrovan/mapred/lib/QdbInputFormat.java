/*
 * Reads key/value byte records from a set of qdb servers for the old mapred API. configure must
 * run before getSplits: it parses the host list under INPUT_LIST, asks each server for its unit
 * count through QdbClient, and keeps only the servers reporting more than zero. getSplits turns
 * each kept server into a QdbSplit holding one scan that starts at 0 and spans that count.
 * getRecordReader hands each split to a QdbRecordReader.
 */
package com.evrovan.mapred.lib;

import com.evrovan.tool.QdbClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class QdbInputFormat implements InputFormat<BytesWritable, BytesWritable>, JobConfigurable {
	public static final String INPUT_LIST = "qdb.input.list";
	public static final String OUTPUT_LIST = "qdb.output.list";

	public class HostInfo {
		public String host = null;
		public int port = 0;
		public long unit_used = 0;
	};

	public static class QdbScan {
		String host;
		int port;
		long start;
		long size;
	}
	
	private ArrayList<HostInfo> host_list = new ArrayList<HostInfo>();
	private Configuration conf = null;
	private final Log LOG = LogFactory.getLog(QdbInputFormat.class);

	public QdbInputFormat() {
		super();
	}

	@Override
	public void configure(JobConf job) {
		conf = job;
		String inputList = conf.get(INPUT_LIST);
		// The key must be set, with entries shaped like "hostA:7000,hostB:7001". An entry without
		// a colon throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
		// NumberFormatException.
		String[] list = inputList.split(",");
		for (int i = 0; i < list.length; i++) {
			String[] param = list[i].split(":");
			HostInfo host_info = new HostInfo();
			host_info.host = param[0];
			host_info.port = Integer.parseInt(param[1]);
			host_info.unit_used = getUnitUsedNum(host_info.host, host_info.port);
			// Hosts reporting zero units, or -1 after a failed query, are dropped, so they get no
			// split.
			if(host_info.unit_used > 0)
				host_list.add(host_info);
		}
		
		LOG.info("qdb input list = " + host_list.size());	
	}
	
	private long getUnitUsedNum(String host, int port)
	{
		// Uses a short-lived connection for a single state query and closes it whatever the
		// outcome. It returns state.unit_total, or -1 if open or state returned nonzero.
		QdbClient client = new QdbClient(host,port);
		int ret = client.open();

		int res = -1;		
		if (ret == 0) {
			QdbClient.QdbState state = new QdbClient.QdbState();
			if(client.state(state) == 0)
				res = state.unit_total;
		}
		
		client.close();
		
		if(res < 0)
			LOG.error("getUnitUsedNum failed!");
        return res;
	}

	@Override
	public RecordReader<BytesWritable, BytesWritable> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
	    return new QdbRecordReader(split, job, reporter);
	}

	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits)
			throws IOException {
		
		long unit_sum = 0;
		for(int i = 0; i < host_list.size(); i++)
			unit_sum += host_list.get(i).unit_used;
		long unit_pos = unit_sum / numSplits;
	
		ArrayList<InputSplit> qdbSplitList = new ArrayList<InputSplit>();
		
		ArrayList<QdbScan> scan_list = new ArrayList<QdbScan>();
		// one split per host, each covering the whole host
		for(int i = 0; i < host_list.size(); i++)
		{
			QdbScan scan = new QdbScan();
			scan.host = host_list.get(i).host;
			scan.port = host_list.get(i).port;
			scan.start = 0;
			scan.size = host_list.get(i).unit_used;
			scan_list.add(scan);
			// Each split receives an array of exactly one scan. Clearing scan_list afterwards
			// keeps earlier hosts' scans out of the next split. With hosts of 500 and 300 units,
			// this gives two splits, scanning (0,500) and (0,300).
			qdbSplitList.add( new QdbSplit(scan_list.toArray(new QdbScan[scan_list.size()]))); 
			scan_list.clear();
		}
		

		LOG.info("qdb split num = " + qdbSplitList.size());	
		return qdbSplitList.toArray(new InputSplit[qdbSplitList.size()]);
	}
}
