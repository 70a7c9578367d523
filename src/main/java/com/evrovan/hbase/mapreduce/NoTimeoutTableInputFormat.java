package com.evrovan.hbase.mapreduce;

import com.evrovan.mapreduce.lib.input.MultiTableRecordReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;

/**
 * TableInputFormat whose record reader restarts its scan after an IOException, such as an
 * expired scanner lease, instead of failing the task.
 */
public class NoTimeoutTableInputFormat extends TableInputFormat {

	@Override
	public void setConf(Configuration configuration) {
		super.setConf(configuration);
		setTableRecordReader(new MultiTableRecordReader());
	}
}
