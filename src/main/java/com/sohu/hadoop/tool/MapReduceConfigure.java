/*
 * Holds one MapReduce step's settings as plain fields, each null or 0 until its setter is called,
 * together with a list of extra named outputs. A caller fills it through the setters, and the job
 * builder reads the getters. checkMultipleOutputConfig must then run on the same Job so the named
 * outputs are registered as well. No value is checked here.
 */
package com.sohu.hadoop.tool;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

/**
 * One step's job settings. DriverBase.createJobByConf copies each one that is set (not null, or
 * reduceTasksNum above 0) onto the Job; the others keep the Job's defaults.
 */
public class MapReduceConfigure {
	/**
	 * The class fields use raw Mapper, Reducer and similar types, so any generic subclass such as
	 * UigsPvUv.PvUvMapper can be stored without a cast.
	 */
	private Class<? extends Mapper> mapperClass = null;
	private Class<? extends Reducer> reducerClass = null;
	private Class<? extends Reducer> combinerClass = null;
	private Class<? extends Partitioner> partitionerClass = null;
	private Class<? extends InputFormat> inputFormatClass = null;
	private Class<? extends OutputFormat> outputFormatClass = null;
	/**
	 * Hadoop takes the map output classes from the final output classes when they are not set, so
	 * these matter only where the two differ.
	 */
	private Class<?> mapOutputKeyClass = null;
	private Class<?> mapOutputValueClass = null;
	private Class<?> outputKeyClass = null;
	private Class<?> outputValueClass = null;
	/**
	 * For example LongWritableDecreasingComparator, which sorts the LongWritable rank keys of
	 * ToolsTopMapper largest first.
	 */
	private Class<? extends RawComparator> sortComparatorClass = null;
	// 0或负数时由DriverBase按输入大小设定
	private int reduceTasksNum = 0;

	// 主输出之外的命名输出
	private List<NamedOutput> namedOutputs = new ArrayList<NamedOutput>();

	/**
	 * One entry per addNamedOutput call, holding its arguments exactly as passed, null included.
	 */
	private static class NamedOutput {
		String name;
		Class<? extends OutputFormat> outputFormatClass;
		Class<?> keyClass;
		Class<?> valueClass;
	}

	/**
	 * Adds an output the step writes beside its main output through MultipleOutputs.
	 */
	public void addNamedOutput(String name,
			Class<? extends OutputFormat> outputFormatClass, Class<?> keyClass,
			Class<?> valueClass) {
		// Names are not checked for duplicates here, so a repeated name is handed to
		// MultipleOutputs a second time, which rejects a name already defined on the job.
		NamedOutput output = new NamedOutput();
		output.name = name;
		output.outputFormatClass = outputFormatClass;
		output.keyClass = keyClass;
		output.valueClass = valueClass;
		namedOutputs.add(output);
	}

	/**
	 * Registers the named outputs on the job; without any the job is left as it is.
	 */
	public void checkMultipleOutputConfig(Job job) {
		// Entries are registered in the order they were added. Calling this twice on one Job
		// registers every name again, which MultipleOutputs refuses.
		for (NamedOutput output : namedOutputs) {
			MultipleOutputs.addNamedOutput(job, output.name,
					output.outputFormatClass, output.keyClass, output.valueClass);
		}
	}

	public Class<? extends Mapper> getMapperClass() {
		return mapperClass;
	}

	/**
	 * Only the class is stored. A mapper whose output types differ from the step's final output
	 * types also needs setMapOutputKeyClass and setMapOutputValueClass.
	 */
	public void setMapperClass(Class<? extends Mapper> mapperClass) {
		this.mapperClass = mapperClass;
	}

	public Class<? extends Reducer> getReducerClass() {
		return reducerClass;
	}

	public void setReducerClass(Class<? extends Reducer> reducerClass) {
		this.reducerClass = reducerClass;
	}

	public Class<? extends Reducer> getCombinerClass() {
		return combinerClass;
	}

	public void setCombinerClass(Class<? extends Reducer> combinerClass) {
		this.combinerClass = combinerClass;
	}

	public Class<? extends Partitioner> getPartitionerClass() {
		return partitionerClass;
	}

	public void setPartitionerClass(Class<? extends Partitioner> partitionerClass) {
		this.partitionerClass = partitionerClass;
	}

	public Class<? extends InputFormat> getInputFormatClass() {
		return inputFormatClass;
	}

	public void setInputFormatClass(Class<? extends InputFormat> inputFormatClass) {
		this.inputFormatClass = inputFormatClass;
	}

	public Class<? extends OutputFormat> getOutputFormatClass() {
		return outputFormatClass;
	}

	public void setOutputFormatClass(Class<? extends OutputFormat> outputFormatClass) {
		this.outputFormatClass = outputFormatClass;
	}

	public Class<?> getMapOutputKeyClass() {
		return mapOutputKeyClass;
	}

	public void setMapOutputKeyClass(Class<?> mapOutputKeyClass) {
		this.mapOutputKeyClass = mapOutputKeyClass;
	}

	public Class<?> getMapOutputValueClass() {
		return mapOutputValueClass;
	}

	public void setMapOutputValueClass(Class<?> mapOutputValueClass) {
		this.mapOutputValueClass = mapOutputValueClass;
	}

	public Class<?> getOutputKeyClass() {
		return outputKeyClass;
	}

	public void setOutputKeyClass(Class<?> outputKeyClass) {
		this.outputKeyClass = outputKeyClass;
	}

	public Class<?> getOutputValueClass() {
		return outputValueClass;
	}

	public void setOutputValueClass(Class<?> outputValueClass) {
		this.outputValueClass = outputValueClass;
	}

	public Class<? extends RawComparator> getSortComparatorClass() {
		return sortComparatorClass;
	}

	public void setSortComparatorClass(Class<? extends RawComparator> sortComparatorClass) {
		this.sortComparatorClass = sortComparatorClass;
	}

	/**
	 * The stored value is returned as is, so 0 or less means "not chosen" rather than zero
	 * reducers, and a map-only step cannot be requested through this field.
	 */
	public int getReduceTasksNum() {
		return reduceTasksNum;
	}

	public void setReduceTasksNum(int reduceTasksNum) {
		this.reduceTasksNum = reduceTasksNum;
	}
}
