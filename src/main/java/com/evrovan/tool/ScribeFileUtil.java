/*
 * Lists files under one or more HDFS base directories whose modification time falls in a window
 * that starts at a given datetime and lasts a given number of seconds. findByTime parses the
 * datetime with DateUtil, walks each tree breadth-first, keeps the files that acceptByTime
 * accepts, and returns their paths with scheme and authority removed. findBy5Min is the 300-second
 * case on a default Configuration, and the single-directory overload wraps its argument in an
 * array.
 */
package com.evrovan.tool;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * <p>
 * Utility used to retrieve scribe files in Hadoop DFS, selected by their
 * modification time. Directories ending with "_merged" are skipped.
 * </p>
 */
public class ScribeFileUtil {

	private static final String SCHEMA_TAG = "://";

	public static final List<String> findBy5Min(final String[] baseDirs, final String datetime)
			throws IOException {
		return findByTime(null, baseDirs, datetime, 300);
	}

	public static final List<String> findByTime(final Configuration conf, final String baseDir,
			final String datetime, final int period) throws IOException, IllegalArgumentException {
		return findByTime(conf, new String[] { baseDir }, datetime, period);
	}

	public static final List<String> findByTime(Configuration conf, final String[] baseDirs,
			final String datetime, final int period) throws IOException, IllegalArgumentException {
		if (conf == null) {
			conf = new Configuration();
		}
		// A negative period returns null, not an empty list; a zero period matches nothing,
		// because the end bound is exclusive.
		if (period < 0) {
			return null;
		}

		Date d = null;
		try {
			d = DateUtil.parseDatetimeStr(datetime);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Illegal datetime argument:" + datetime, e);
		}

		long startTime = d.getTime();
		// period is in seconds: 300 becomes 300000 ms, so a start of T accepts modification times
		// from T up to T+299999. The 1000L factor keeps the product in long.
		long endTime = startTime + period * 1000L;

		FileSystem fs = FileSystem.get(conf);

		List<String> list = new LinkedList<String>();

		for (String baseDir : baseDirs) {
			Path p = new Path(baseDir);

			LinkedList<Path> queue = new LinkedList<Path>();

			queue.offerLast(p);

			// breadth-first walk of the directory tree
			while (queue.size() > 0) {
				p = queue.pollFirst();

				FileStatus[] statusList = fs.listStatus(p);
				for (FileStatus status : statusList) {
					if (status.isDir()) {
						if (!status.getPath().getName().endsWith("_merged")) {
							queue.offerLast(status.getPath());
						}
					} else {
						if (acceptByTime(fs, status, startTime, endTime)) {
							list.add(trimSchema(status.getPath().toString()));
						}
					}
				}
			}
		}

		return list;
	}

	// strips scheme and authority, keeping only the path part
	private static final String trimSchema(final String path) {

		if (path != null) {
			int index = path.indexOf(SCHEMA_TAG);

			if (index > 0) {
				int n = path.indexOf('/', index + SCHEMA_TAG.length());
				if (n >= 0) {
					return path.substring(n);
				}
			}
		}

		return path;
	}

	private static final boolean acceptByTime(final FileSystem fs, final FileStatus status,
			final long startTime, final long endTime) {

		long modTime = status.getModificationTime();

		if (modTime >= startTime && modTime < endTime) {
			// indexOf > 0 requires _00 after the first character, so a name starting with _00 is
			// rejected.
			if (status.getPath().getName().indexOf("_00") > 0)
			// only scribe files shall be accepted by name
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Logs in from a keytab before listing, for Kerberos-secured clusters, then prints the files
	 * matched in a five-minute window.
	 */
	public static void main(String args[]) throws Exception {
		Configuration conf = new Configuration();
		UserGroupInformation.loginUserFromKeytab("svc_user", "/search/svc_user.keytab");

		System.out.println("result: "
				+ findByTime(conf, "/logdata/web_frontweb/online/Frontweb-oplog", "201110181505", 300));
	}

}
