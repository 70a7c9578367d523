/*
 * Configures and launches a chain of MapReduce jobs over log files stored under a base HDFS
 * directory in product/yyyyMM/yyyyMMdd folders. Each public driver overload selects an output
 * target (database, local path or HDFS path) through inherited setters and then calls
 * constomDriver. constomDriver gathers the input files for every day, puts a UV configuration
 * after the caller's configurations and, when onlyTop is set, a top configuration after that, then
 * passes them all to the inherited driver method. When no input file is found, it sends a mail
 * alert instead of running.
 */
package com.sohu.hadoop.tool;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;
import com.sohu.hadoop.tool.MapReduce.LongWritableDecreasingComparator;
import com.sohu.hadoop.tool.MapReduce.ToolsMultiColReducer;
import com.sohu.hadoop.tool.MapReduce.ToolsTopMapper;
import com.sohu.hadoop.tool.MapReduce.ToolsTopPartitionerClass;
import com.sohu.hadoop.tool.MapReduce.ToolsTopReducer;
import com.sohu.hadoop.tool.MapReduce.ToolsUVMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class UigsLogDriver extends DriverBase{
	/**
	 * This field is static, so setHdfsBasePath changes the base path for every instance in the
	 * JVM.
	 */
	private static String pblogHdfsBasePath = "./pb/";
	
	@Override
	public String getBaseHdfsPath() {
		return pblogHdfsBasePath;
	}
	
	/**
	 * When true, which is the default, the top job sorts its keys with
	 * LongWritableDecreasingComparator; setLimitedAsc(false) leaves that comparator unset.
	 */
	private boolean resultSortDesc = true;
	public void setLimitedAsc(boolean enable) {
		resultSortDesc = enable;
	}
	
	/**
	 * When true, a top configuration is added after the UV configuration.
	 */
	private boolean onlyTop = false;
	public void setOnlyTop(boolean onlyTop) {
		this.onlyTop = onlyTop;
	}
	
	/**
	 * A null or empty path reads "pblogHdfsBasePath" from conf and keeps the current value if that
	 * key is absent; a trailing "/" is added so that relative paths can be appended.
	 */
	public void setHdfsBasePath(String path) {
		if(path == null || path.length() == 0) {
			pblogHdfsBasePath = conf.get("pblogHdfsBasePath", pblogHdfsBasePath);
		}else {
			pblogHdfsBasePath = path;
		}
		if(pblogHdfsBasePath != null && !pblogHdfsBasePath.endsWith("/")) {
			pblogHdfsBasePath = pblogHdfsBasePath + "/";
		}
	}
	
	/**
	 * All the given days feed a single run, and their files are concatenated as input.
	 */
	public void multiDaysDriver(String[] days, String productName, MapReduceConfigure[] mapredConfs, String jobName, DBConfigure dbConf)
			throws IOException {
		setResultOutputLocation(OUTPUT_TO_DB);
		setDbConf(dbConf);
		constomDriver(productName, mapredConfs, jobName, days);
	}
	
	public void multiDaysDriver(String[] days, String productName, MapReduceConfigure[] mapredConfs, String jobName, String localOutputPath)
			throws IOException {
		setResultOutputLocation(OUTPUT_TO_LOCAL);
		setLocalOutputPath(localOutputPath);
		constomDriver(productName, mapredConfs, jobName, days);
	}
	
	public void multiDaysDriver(String[] days, String productName, MapReduceConfigure[] mapredConfs, String jobName, Path hdfsOutputPath)
	throws IOException {
		setResultOutputLocation(OUTPUT_TO_HDFS);
		setHdfsOutputPath(hdfsOutputPath);
		constomDriver(productName, mapredConfs, jobName, days);
	}
	
	public void driver(String date, String productName, MapReduceConfigure[] mapredConfs, String jobName, DBConfigure dbConf)
		throws IOException {
		setResultOutputLocation(OUTPUT_TO_DB);
		setDbConf(dbConf);
		constomDriver(productName, mapredConfs, jobName, new String[]{date});
	}
	
	public void driver(String date, String productName, MapReduceConfigure[] mapredConfs, String jobName, String localOutputPath)
		throws IOException {
		setResultOutputLocation(OUTPUT_TO_LOCAL);
		setLocalOutputPath(localOutputPath);
		constomDriver(productName, mapredConfs, jobName, new String[]{date});
	}
	
	/**
	 * Wraps the given mapper in a new MapReduceConfigure and runs it as the only caller-supplied
	 * configuration.
	 */
	public void driver(String date, String productName, Class<? extends Mapper> theMapperClass, String jobName, String localOutputPath)
	throws IOException {
		MapReduceConfigure mapredConf = new MapReduceConfigure();
		mapredConf.setMapperClass(theMapperClass);
		setResultOutputLocation(OUTPUT_TO_LOCAL);
		setLocalOutputPath(localOutputPath);
		constomDriver(productName, new MapReduceConfigure[]{mapredConf}, jobName, new String[]{date});
	}
	
	public void driver(String date, String productName, Class<? extends Mapper> theMapperClass, String jobName, DBConfigure dbConf)
	throws IOException {
		MapReduceConfigure mapredConf = new MapReduceConfigure();
		mapredConf.setMapperClass(theMapperClass);
		setResultOutputLocation(OUTPUT_TO_DB);
		setDbConf(dbConf);
		constomDriver(productName, new MapReduceConfigure[]{mapredConf}, jobName, new String[]{date});
	}
	
	/**
	 * Lists base/product/yyyyMM/yyyyMMdd/ and keeps only the files whose names contain the whole
	 * date string, so "2009090909" keeps matching names from base/product/200909/20090909/. An
	 * invalid date gives an empty list, and an IOException is printed and returns the paths
	 * collected so far.
	 */
	public List<String> getDataPaths(String date, String productName){
		List<String> paths = new ArrayList<String>();
		if(!checkDateFormat(date)){
			return paths;
		}
		
		String month = date.substring(0, 6);
		String day = date.substring(0, 8);
		String relativePath = productName+"/"+month+"/"+day+"/";
		
		// The base path is reloaded here each time, so a "pblogHdfsBasePath" value in conf
		// overrides a path set earlier.
		setHdfsBasePath(null);
		try {
			FileSystem fileSys = FileSystem.get(conf);
			Path inPath = new Path(pblogHdfsBasePath+relativePath);
			if(fileSys.exists(inPath))
			{
				FileStatus[] fileStatus = fileSys.listStatus(inPath);
				for(FileStatus fileStatu : fileStatus)
				{
					if(fileStatu.getPath().getName().indexOf(date) != -1)
					{
						paths.add(fileStatu.getPath().toString());
					}
				}
			}
			return paths;
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return paths;
	}
	
	/**
	 * Accepts only digit strings of length 8, 10 or 12, and prints a message with examples when
	 * the date is rejected.
	 */
	private boolean checkDateFormat(String date){
		boolean valid = true;
		
		if(date.length() != 8 && date.length() != 10 && date.length() != 12){
			valid = false;
		}
		
		for(int i=0; i<date.length(); i++){
			if(date.charAt(i) > '9' || date.charAt(i) < '0'){
				valid = false;
			}
		}
		
		if(!valid){
			System.out.println("时间格式不正确，例：20090909,2009090909,200909090900");
		}
		return valid;
	}
	
	private void constomDriver(String productName, MapReduceConfigure[] mapredConfs, String jobName, String[] days)
	throws IOException {
		List<String> pathsList = new ArrayList<String>();
		
		// Null entries in days are skipped.
		if(days != null && days.length > 0) {
			for(int dayIndex = 0; dayIndex < days.length; dayIndex++) {
				if(days[dayIndex] != null) {
					pathsList.addAll(getDataPaths(days[dayIndex], productName));
				}
			}
		}
		
		String[] paths = pathsList.toArray(new String[0]);
		if(paths != null && paths.length != 0) {
			
			ArrayList<MapReduceConfigure> configureArrayList = new ArrayList<MapReduceConfigure>();
			for(MapReduceConfigure configure : mapredConfs) {
				configureArrayList.add(configure);
			}
			
			// The UV configuration always comes after the caller's configurations, and the top
			// configuration comes last.
			MapReduceConfigure uvConfigure = getUVConfigure();
			configureArrayList.add(uvConfigure);
			
			if(onlyTop) {
				MapReduceConfigure topConfigure = getTopConfigure();
				configureArrayList.add(topConfigure);
			}
			
			// Only the first day is passed to the output formatter, even for a run over several
			// days.
			setOutputFormatter(new UigsLogOutputFormatter(conf, days[0]));
			driver(paths, configureArrayList.toArray(new MapReduceConfigure[0]), jobName);
		}
		else {
			mailAlert("inputPath is null.\n"+Arrays.toString(mapredConfs), productName+" "+Arrays.toString(days)+" "+jobName);
		}
		
	}
	
	/**
	 * The top job uses LongWritable map keys with Text values, its own partitioner and a
	 * combined-file input format.
	 */
	private MapReduceConfigure getTopConfigure() {
		MapReduceConfigure configure = new MapReduceConfigure();
		
		configure.setMapOutputKeyClass(LongWritable.class);
		configure.setMapOutputValueClass(Text.class);
		configure.setOutputKeyClass(Text.class);
		configure.setOutputValueClass(Text.class);
		if(resultSortDesc) {
			configure.setSortComparatorClass(LongWritableDecreasingComparator.class);
		}
		
		configure.setMapperClass(ToolsTopMapper.class);
		configure.setReducerClass(ToolsTopReducer.class);
		configure.setPartitionerClass(ToolsTopPartitionerClass.class);
		configure.setInputFormatClass(CombineFileMultiTextInputFormat.class);
		return configure;
	}
	
	/**
	 * ToolsMultiColReducer serves as both the combiner and the reducer, so it must accept its own
	 * output as input.
	 */
	private MapReduceConfigure getUVConfigure() {
		MapReduceConfigure configure = new MapReduceConfigure();
		configure.setMapOutputKeyClass(Text.class);
		configure.setMapOutputValueClass(Text.class);
		configure.setOutputKeyClass(Text.class);
		configure.setOutputValueClass(Text.class);
		
		configure.setMapperClass(ToolsUVMapper.class);
		configure.setCombinerClass(ToolsMultiColReducer.class);
		configure.setReducerClass(ToolsMultiColReducer.class);
		return configure;
	}
	
	public static void main(String[] args) {

	}
}
