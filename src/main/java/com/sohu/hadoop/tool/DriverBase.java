/*
 * Runs a chain of MapReduce jobs built from a list of configurations, feeding each job's output
 * directory into the next, then delivers the last output to a database, a local directory or an
 * HDFS path. Callers set the output location and its targets through the setters, then call driver
 * or simpledriver. driver validates the settings, builds each Job from the shared conf, and sizes
 * reducers from the input size when none is given. On a failed job or any exception it mails
 * alertMailTo and returns instead of throwing. Intermediate directories are deleted at the end
 * unless kept.
 */
package com.sohu.hadoop.tool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class DriverBase {
	protected Configuration conf = new Configuration();
	/**
	 * When true, driver replaces the input paths with the result of vagueMatch before validating
	 * anything.
	 */
	private boolean useVagueMatch = false;

	public void setUseVagueMatch(boolean useVagueMatch) {
		this.useVagueMatch = useVagueMatch;
	}

	// 是否保留中间结果
	private boolean keepIntermediateFiles = false;

	public void setKeepIntermediateFiles(boolean keepIntermediateFiles) {
		this.keepIntermediateFiles = keepIntermediateFiles;
	}

	/**
	 * Prefixed directly to the date string with no separator added, so the value has to end with
	 * "/"; a relative value resolves against the filesystem's working directory.
	 */
	private String intermediateBasePath = "./root/pb/temp/";

	public void setIntermediateBasePath(String intermediateBasePath) {
		this.intermediateBasePath = intermediateBasePath;
	}

	// 结果输出位置，需通过setResultOutputLocation()指定
	private int resultOutputLocation = 0;
	public static final int OUTPUT_TO_DB = 1;
	public static final int OUTPUT_TO_LOCAL = 2;
	public static final int OUTPUT_TO_HDFS = 3;

	public void setResultOutputLocation(int resultOutputLocation) {
		this.resultOutputLocation = resultOutputLocation;
	}

	private DBConfigure dbConf = null;

	public void setDbConf(DBConfigure dbConf) {
		this.dbConf = dbConf;
	}

	private String localOutputPath = null;

	public void setLocalOutputPath(String localOutputPath) {
		this.localOutputPath = localOutputPath;
	}
	private Path hdfsOutputPath = null;

	public void setHdfsOutputPath(Path hdfsOutputPath) {
		this.hdfsOutputPath = hdfsOutputPath;
	}
	private OutputFormatterInterface outputFormatter = null;
	public void setOutputFormatter(OutputFormatterInterface outputFormatter) {
		this.outputFormatter = outputFormatter;
	}

	private String[] alertMailTo = { "dev-team@mail.example" };
	static {
		// Runs once at class load, before any instance's conf is built, so every Configuration
		// created afterwards also reads driver.xml.
		Configuration.addDefaultResource("driver.xml");
	}

	public DriverBase() {
	}

	// 多个收件人以分号分隔
	public void setAlertMailTo(String _alertMailTo) {
		// Replaces the default recipient list; for example "a@x;b@y" gives two recipients.
		alertMailTo = _alertMailTo.split(";");
	}

	/**
	 * Sets the queue that submitted jobs go to, on the shared conf, so it only affects jobs
	 * created afterwards.
	 */
	public void setPoolName(String poolName) {
		set("mapred.queue.name", poolName);
	}

	public void setDebug(boolean isDebug) {
		// Passing false sets nothing and does not clear a flag that was set earlier.
		if (isDebug) {
			set("UIGSDebug", "true");
		}
	}

	public void set(String key, String value) {
		conf.set(key, value);
	}

	public Configuration getConf() {
		return conf;
	}

	/**
	 * The HDFS directory a subclass reads its input under; DriverBase has none, so null.
	 */
	public String getBaseHdfsPath() {
		return null;
	}

	/**
	 * Runs a single mapper-only stage and overwrites the instance's output location and dbConf, so
	 * it always writes to the database.
	 */
	public void simpledriver(String[] inputPaths,
			Class<? extends Mapper> theMapperClass, String jobName,
			DBConfigure dbConf) throws IOException {
		MapReduceConfigure mapredConf = new MapReduceConfigure();
		mapredConf.setMapperClass(theMapperClass);
		setResultOutputLocation(DriverBase.OUTPUT_TO_DB);
		setDbConf(dbConf);
		driver(inputPaths, new MapReduceConfigure[] { mapredConf }, jobName);
	}

	protected void driver(String[] inPaths,
			MapReduceConfigure[] mapreduceConfs, String jobName)
			throws IOException {
		// Holds only the most recent waitForCompletion result; a false value ends the chain at
		// once.
		boolean jobAlive = false; // 最后一个Job的完成状态
		FileSystem fileSys = FileSystem.get(conf);
		Job job = null;
		// One slot per stage; a slot stays null if an earlier stage fails or throws.
		Path[] intermediatePaths = new Path[mapreduceConfs.length]; // 每个Job的中间结果路径
		Path[] inputPaths = new Path[inPaths.length];
		for (int i = 0; i < inPaths.length; i++) {
			inputPaths[i] = new Path(inPaths[i]);
		}
		try {
			if (useVagueMatch) {
				inputPaths = vagueMatch(inputPaths);
			}
			// Runs after vagueMatch, so a failure in either reaches the catch below, is mailed and
			// nothing is written.
			checkParamValidation(mapreduceConfs);

			for (int i = 0; i < mapreduceConfs.length; i++) {
				// The display name carries the stage index, for example "stats 2/3" for the second
				// of three stages.
				job = createJobByConf(mapreduceConfs[i], jobName + " "
						+ (i + 1) + "/" + mapreduceConfs.length);

				// 智能设定：按输入总大小每1G分配一个reduceTask
				if (mapreduceConfs[i].getReduceTasksNum() <= 0) {
					long totalSize = calcDirsTotalSize(inputPaths);
					// One reducer per whole GiB plus one: 2.5 GiB, which is 2684354560 bytes,
					// gives 2 + 1 = 3 reducers, and an empty input still gives 1.
					job.setNumReduceTasks((int) (totalSize / 1024 / 1024 / 1024 + 1));
				}

				// 设置中间结果的路径
				intermediatePaths[i] = getIntermediatePath(jobName);

				FileInputFormat.setInputPaths(job, inputPaths);
				FileOutputFormat.setOutputPath(job, intermediatePaths[i]);

				// Blocks until the job ends, printing progress because verbose is true.
				jobAlive = job.waitForCompletion(true);
				if (!jobAlive) {
					mailAlert("job failed unexpectly!", jobName);
					return;
				}
				// 上一个Job的输出作为下一个Job的输入
				inputPaths = new Path[] { intermediatePaths[i] };
			}

		} catch (Exception ex) {
			// Any exception, including a validation IOException, is mailed and swallowed; no
			// output is delivered and intermediate directories are left in place.
			mailAlert(ex.toString() + ex.getMessage(), jobName);
			return;
		}
		// Only the last stage's output is delivered; earlier stages' outputs are used only as
		// inputs.
		switch (resultOutputLocation) {
		case OUTPUT_TO_DB:
			// 写到数据库中
			outputFormatter.writeToDB(
					intermediatePaths[intermediatePaths.length - 1], dbConf);
			break;

		case OUTPUT_TO_LOCAL:
			if(outputFormatter != null){
				// 利用outputFormatter把结果写入本地文件
				outputFormatter.writeToLocal(
						intermediatePaths[intermediatePaths.length - 1],
						localOutputPath);
				// 删除原hdfs 文件，并将结果移动到指定hdfs
				fileSys.delete(hdfsOutputPath, true);
				// Moving the directory empties its old path, so the cleanup loop below has nothing
				// left to delete there.
				fileSys.rename(intermediatePaths[intermediatePaths.length - 1],
						hdfsOutputPath);
				if (dbConf != null)
					outputFormatter.writeToDB(hdfsOutputPath, dbConf);
			}else{
				// 把结果从hdfs的中间结果复制到本地
				FileUtil.copy(fileSys,
						intermediatePaths[intermediatePaths.length - 1],
						new File(localOutputPath), false, conf);

				// 删除原hdfs 文件，并将结果移动到指定hdfs
				fileSys.delete(hdfsOutputPath, true);
				fileSys.rename(intermediatePaths[intermediatePaths.length - 1],
						hdfsOutputPath);
			}
			break;
		case OUTPUT_TO_HDFS:
			// 删除原hdfs 文件，并将结果移动到指定hdfs
			fileSys.delete(hdfsOutputPath, true);
			fileSys.rename(intermediatePaths[intermediatePaths.length - 1],
					hdfsOutputPath);
			// 将最终结果写入到数据库
			if (outputFormatter != null && dbConf != null)
				outputFormatter.writeToDB(hdfsOutputPath, dbConf);
			break;
		}
		
		// 中间结果删除
		if (!keepIntermediateFiles) {
			// Runs only on the normal path, after the output is delivered; a deletion error on one
			// path does not stop the others.
			for (Path intermediatePath : intermediatePaths) {
				try {
					fileSys.delete(intermediatePath, true);
				} catch (IOException e) {
					// 删除失败时忽略
				}
			}
		}
	}

	/*
	 * 取中间结果的路径：intermediateBasePath下按日期建子目录，
	 * 再以jobName加当前时间戳命名
	 */
	private Path getIntermediatePath(String jobName) throws IOException {
		// jobName and the millisecond timestamp are joined with no separator, under a per-day
		// subdirectory.
		Path path = new Path(intermediateBasePath + ToolKits.getTodayString()
				+ "/" + jobName + System.currentTimeMillis());
		return path;
	}

	private Job createJobByConf(MapReduceConfigure mapReduceConfigure,
			String jobName) throws IOException {
		// Every setter below is applied only when the configuration supplies a value, so anything
		// left null keeps the Job default.
		Job job = new Job(conf);
		// The mapper class is never null here, because checkParamValidation has already rejected
		// stages without one.
		job.setJarByClass(mapReduceConfigure.getMapperClass());
		job.setJobName(jobName);
		if (mapReduceConfigure.getInputFormatClass() != null)
			job.setInputFormatClass(mapReduceConfigure.getInputFormatClass());

		if (mapReduceConfigure.getOutputFormatClass() != null)
			job.setOutputFormatClass(mapReduceConfigure.getOutputFormatClass());

		if (mapReduceConfigure.getMapOutputKeyClass() != null)
			job.setMapOutputKeyClass(mapReduceConfigure.getMapOutputKeyClass());

		if (mapReduceConfigure.getMapOutputValueClass() != null)
			job.setMapOutputValueClass(mapReduceConfigure
					.getMapOutputValueClass());

		if (mapReduceConfigure.getOutputKeyClass() != null)
			job.setOutputKeyClass(mapReduceConfigure.getOutputKeyClass());

		if (mapReduceConfigure.getOutputValueClass() != null)
			job.setOutputValueClass(mapReduceConfigure.getOutputValueClass());

		if (mapReduceConfigure.getSortComparatorClass() != null)
			job.setSortComparatorClass(mapReduceConfigure
					.getSortComparatorClass());

		if (mapReduceConfigure.getMapperClass() != null)
			job.setMapperClass(mapReduceConfigure.getMapperClass());

		if (mapReduceConfigure.getReducerClass() != null)
			job.setReducerClass(mapReduceConfigure.getReducerClass());

		if (mapReduceConfigure.getCombinerClass() != null)
			job.setCombinerClass(mapReduceConfigure.getCombinerClass());

		if (mapReduceConfigure.getPartitionerClass() != null)
			job.setPartitionerClass(mapReduceConfigure.getPartitionerClass());

		// A count of zero or less is left unset here so that driver can size the reducers from the
		// input.
		if (mapReduceConfigure.getReduceTasksNum() > 0)
			job.setNumReduceTasks(mapReduceConfigure.getReduceTasksNum());

		mapReduceConfigure.checkMultipleOutputConfig(job);

		return job;
	}

	// 智能设定reduce个数时要先计算一个path总大小
	private long calcDirsTotalSize(Path[] inputPaths) throws IOException {
		long totalSize = 0;
		FileSystem fileSys = FileSystem.get(conf);
		for (Path path : inputPaths) {
			FileStatus fileStutus = fileSys.getFileStatus(path);
			if (fileStutus.isDir()) {
				FileStatus[] statuss = fileSys.listStatus(path);
				for (FileStatus child : statuss) {
					if (!child.isDir()) // 不扫描子目录
					{
						totalSize += child.getLen();
					}
				}
			} else
				totalSize += fileStutus.getLen();
		}
		return totalSize;
	}

	// 做一些参数上的校验
	// 包括：dbConf、ouputFormatter、outputPath
	private void checkParamValidation(MapReduceConfigure[] mapreduceConfs)
			throws IOException {
		// An empty message means the checks passed; each failing check overwrites it, so only the
		// last failure found is reported.
		String errorMessage = "";
		switch (resultOutputLocation) {
		// Database output falls through to the local and HDFS checks, so it also needs a valid
		// localOutputPath and an hdfsOutputPath that does not exist yet.
		case OUTPUT_TO_DB:
			if (dbConf == null)
				errorMessage = "输出到数据库配置dbConf为null！";
			if (outputFormatter == null)
				errorMessage = "输出结果格式化类outputFormatter为null！";
			//OUTPUT_TO_DB模式应该NO_BREAK
		case OUTPUT_TO_LOCAL:
			if (localOutputPath == null) {
				errorMessage = "输出到本地路径localOutputPath为null！";
				// The breaks inside the local checks leave the switch early, so the HDFS checks
				// are skipped once a local problem is found.
				break;
			} else {
				if (!localOutputPath.startsWith("/")) {
					errorMessage = "输出路径请指定绝对路径！";
					break;
				}
				File tempFile = new File(localOutputPath);
				if (!tempFile.exists()) {
					errorMessage = "指定本地目录 " + localOutputPath
							+ " 不存在！请先创建该目录";
					break;
				} else if (!tempFile.isDirectory())
					errorMessage = "存在名为" + localOutputPath
							+ "的本地 文件！请先删除该文件，并创建同名目录";
			}
			//OUTPUT_TO_LOCAL模式应该NO_BREAK
		case OUTPUT_TO_HDFS:
			if (hdfsOutputPath == null)
				errorMessage = "输出到hdfs路径hdfsOutputPath为null！";
			else {
				// 如果目标目录已存在，则放弃执行
				FileSystem fileSys = FileSystem.get(conf);
				// The target must not exist yet, because delivery later deletes it and renames the
				// final output into its place.
				if (fileSys.exists(hdfsOutputPath)) {
					errorMessage = "指定hdfs目录(或文件)" + hdfsOutputPath
							+ "已经存在！请先删除";
				}
			}
			break;
		default :
			errorMessage = "需要通过setResultOutputLocation()指定输出位置！";
			break;
		}

		// Checked after the output settings, so a bad stage replaces any output error in the
		// message.
		if (mapreduceConfs != null) {
			for (int i = 0; i < mapreduceConfs.length; i++) {
				if (mapreduceConfs[i] == null
						|| mapreduceConfs[i].getMapperClass() == null) {
					errorMessage = "mapreduceConfs[" + i + "]" + " is null or with no Mapper.";
					break;
				}
			}
		} else
			errorMessage = "mapreduceConfs is null.";

		if (!errorMessage.equals("")) {
			throw new IOException(errorMessage);
		}
	}

	/**
	 * For each path, lists its parent directory and keeps every entry whose name contains the last
	 * path component: "/data/log" matches "/data/log_a" and "/data/oldlog". A path with no parent
	 * is kept as it is, and a path matching nothing contributes no entries.
	 */
	protected Path[] vagueMatch(Path[] inputPaths) throws IOException {
		// Built fresh, so values set on this driver's conf are not used to resolve the filesystem.
		Configuration conf = new Configuration();
		List<Path> tempList = new ArrayList<Path>();
		for (Path curpath : inputPaths) {
			if (curpath.getParent() != null) {
				Path path = curpath.getParent();
				String basePath = path.toString();
				if (!basePath.endsWith("/"))
					basePath += "/";
				FileSystem fs = path.getFileSystem(conf);
				FileStatus[] fsList = fs.listStatus(path);
				String srcName = curpath.getName();
				for (FileStatus file : fsList) {
					String fileName = file.getPath().getName();
					if (fileName.contains(srcName))
						tempList.add(new Path(basePath + fileName));
				}
			} else {
				tempList.add(curpath);
			}
		}
		return tempList.toArray(new Path[] {});
	}

	protected void mailAlert(String message, String jobName) {
		// A new MailConfigure is created for every alert.
		ToolKits.sendMail(alertMailTo, "【DriverBase】 执行失败", message
				+ "\n jobName:" + jobName, new MailConfigure());
	}

	public static void main(String[] args) {
	}
}
