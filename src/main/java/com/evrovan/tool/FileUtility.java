package com.evrovan.tool;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Copies local files or directories into the file system of the destination path. Each file is
 * uploaded to a timestamped temp directory and then renamed into place.
 */
public class FileUtility {

	private static Configuration conf = null;
	private static FileSystem fs = null;
	private static String tmpDir = "/tmp/puts/";
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private static long OBSOLETE_MILLIS = 2 * 24
			* 60 * 60 * 1000;
	private static int RSYNC_RET = -1;

	static {
		 try {
		 conf = new Configuration();
		 Configuration.addDefaultResource("driver.xml");

		 tmpDir = conf.get("rsync_tmp_dir", "/tmp/put_dir/");
		 // 24L keeps the product in long arithmetic. The default of 2 days gives
		 // 2*24*60*60*1000 = 172800000.
		 OBSOLETE_MILLIS = conf.getInt("rsync_delay_days", 2) * 24L * 60 * 60 *
		 1000;
		 
		 System.err.println(tmpDir + "  " + OBSOLETE_MILLIS);
		
		 } catch (Exception e) { e.printStackTrace(); }
	}

	private static void recordTime(String localfile, Path dfsfile) throws IOException {
		File file = new File(localfile);
		long modifytime = file.lastModified();
		fs.setTimes(dfsfile, modifytime, modifytime);
		// Hadoop's local file system ignores setTimes
		if (fs instanceof LocalFileSystem)
			((LocalFileSystem) fs).pathToFile(dfsfile).setLastModified(modifytime);
	}

	public static String getCurTime() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
		return f.format(cal.getTime());

	}

	// check file must exist
	public static int checking(String src, String dst, boolean force) {
		try {
			File filein = new File(src);
			if (!filein.exists()) {
				System.out.println("[Error]: Src:" + src + "  doesn't exists");
				return 4;
			}

			if (force)
				return 5;

			String destfile = dst;
			if (fs.exists(new Path(dst)) && !fs.isFile(new Path(dst))) {
				if (!destfile.endsWith("/"))
					destfile += "/";

				destfile += filein.getName();
			}

			if (fs.exists(new Path(destfile))) {
				FileStatus fsout = fs.getFileStatus(new Path(destfile));
				// An exact match on modification time works because recordTime copies the local
				// time onto each upload.
				if (fsout.getLen() == filein.length() && fsout.getModificationTime() == filein.lastModified()) {
					System.err.println("[log]:check " + src + " to " + dst + " [already exists]\n" );
					return 1;
				} else
					return 3;
			}

			return 2;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 4;
	}

	public static Path getSubPath(String dir, String file) throws IOException {

		Path dstpath = new Path(dir);
		if (fs.exists(dstpath) && !fs.isFile(dstpath)) {
			if (!dir.endsWith("/"))
				return new Path(dir + "/" + file);
			else
				return new Path(dir + file);
		}
		return dstpath;
	}

	/**
	 * When first is true, dir is returned unchanged, so a directory's contents land directly in
	 * dir instead of in a subdirectory named after it.
	 */
	public static String getSubDir(String dir, String file, boolean first) throws IOException {
		Path dstpath = new Path(dir);
		if (fs.exists(dstpath) && !first) {
			if (!dir.endsWith("/"))
				return dir + "/" + file;
			else
				return dir + file;
		}
		return dir;
	}

	// returns true when the destination may be written
	protected static boolean DumpExistFiles(Path srcFile, Path dstFile, boolean force) throws IOException {
		if (!fs.exists(dstFile))
			return true;
		if (force) {
			fs.delete(dstFile, false);
			System.err.println("[log]:Del " + dstFile + " by force");
			return true;
		}

		FileStatus fsin = fs.getFileStatus(srcFile);
		FileStatus fsout = fs.getFileStatus(dstFile);
		if (fsin.getLen() != fsout.getLen()) {
			fs.delete(dstFile, false);
			System.err.println("[log]:Del " + dstFile + " as size not equal");
			return true;
		}

		System.err.println("[log]:******File Already Exists ***** ");
		return false;
	}

	public static boolean puts(String src, String dst, boolean force) {
		boolean ret = false;
		Path inpath = new Path(src);
		// The getCurTime name is 19 characters with dashes at indices 8 and 15, which is the shape
		// isTempFile requires before RemoveObsolete will delete it.
		Path tmpPath = new Path(tmpDir + getCurTime());
		Path outpath = new Path(dst);

		try {
			int cret = checking(src, dst, force);
			// main reads this as the exit code for single-file runs, so only the last checked file
			// counts.
			RSYNC_RET = cret;
			if (cret == 1)
				return true;
			if (cret == 4)
				return false;
			if (!fs.mkdirs(tmpPath))
				return false;
			// Uploading to a temp directory first means the destination only ever receives a
			// complete file, through the rename.
			fs.copyFromLocalFile(false, true, inpath, tmpPath);

			String curDir = tmpPath.toString();
			if (!curDir.endsWith("/"))
				curDir += "/";
			Path curpath = new Path(curDir + inpath.getName());

			Path dstFile = getSubPath(dst, inpath.getName());

			if (fs.exists(dstFile))
				fs.delete(dstFile, false);

			ret = fs.rename(curpath, outpath);
			// Stamped on the final file, since a local rename into a directory copies the file,
			// so that the next run's checking sees matching times and returns 1.
			recordTime(src, dstFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// Runs on every exit path. When checking returned 1 or 4, no temp directory was made
			// and nothing is deleted.
			try {
				if (fs.exists(tmpPath))
					fs.delete(tmpPath, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	public static boolean putdir(String localdir, String dstdir, boolean force,
			boolean first) throws IOException {

		File pFile = new File(localdir);
		if (!pFile.exists())
			return false;

		if (fs.isFile(new Path(dstdir))) {
			System.err
					.println("[Log]:Error: can not copy from dir to file");
			return false;
		}

		if (pFile.isFile())
			return puts(pFile.getAbsolutePath(), dstdir, force);

		dstdir = getSubDir(dstdir, pFile.getName(), first);
		Path dstpath = new Path(dstdir);
		if (!fs.exists(dstpath))
			fs.mkdirs(dstpath);
		// the directory succeeds only when every entry does, and so an empty one does
		boolean ret = true;
		for (File file : pFile.listFiles()) {
			if (!putdir(file.getAbsolutePath(), dstdir, force, false))
				ret = false;
		}

		return ret;
	}

	protected static boolean isTempFile(String filename) {
		if (filename.length() != 19)
			return false;
		for (int i = 0; i < filename.length(); i++) {
			if (i == 8 || i == 15) {
				if (filename.charAt(i) != '-')
					return false;
			} else {
				if (filename.charAt(i) < '0' || filename.charAt(i) > '9')
					return false;
			}
		}
		return true;
	}

	/**
	 * Both values are whole days. With the default of 2, only dates three or more days apart count
	 * as obsolete.
	 */
	protected static boolean Obsolete(String fileTime, String curTime)
			throws ParseException {
		Date d1 = df.parse(fileTime);
		Date d2 = df.parse(curTime);
		long diff = d2.getTime() - d1.getTime();
		if (diff > OBSOLETE_MILLIS)
			return true;
		return false;
	}

	protected static void RemoveObsolete() {
		try {
			if (fs.exists(new Path(tmpDir)) && !fs.isFile(new Path(tmpDir))) {
				FileStatus[] fsList = fs.listStatus(new Path(tmpDir));
				for (FileStatus fileStatus : fsList) {

					Path subPath = fileStatus.getPath();
					String fileName = subPath.getName();
					if (isTempFile(fileName)) {
						String curTime = df.format(new Date());
						String readTime = df.format(new Date(fileStatus
								.getAccessTime()));
						String writeTime = df.format(new Date(fileStatus
								.getModificationTime()));
						// A temp directory is removed only when both its access date and its write
						// date are obsolete.
						if (Obsolete(readTime, curTime)
								&& Obsolete(writeTime, curTime)) {
							System.err.println("[log]:remove obsolete dir "
									+ subPath);
							fs.delete(subPath, true);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		int ret = 0;
		boolean succ = true;
		boolean singleFile = false;
		try {

			if (args.length < 2) {
				System.out
						.println("Argument:[-force] src1 [src2...srcn] dst ");
				System.exit(-2);
			}
			boolean force = false;
			boolean recursive = false;
			String dst = args[args.length - 1];
			Path dstpath = new Path(dst);
			fs = dstpath.getFileSystem(conf);

			int index = 0;
			if (args[0].equals("-force")) {
				force = true;
				index++;
			} else if (args[0].equals("-p")) {
				recursive = true;
				index++;
			}

			System.out.println(index + " * " + args.length + " ");
			// With more than one source, dst must be a directory, and recursive is set so each
			// source directory keeps its own name under dst.
			if (index + 1 < args.length - 1) {
				if (fs.exists(new Path(dst)) && fs.isFile(new Path(dst))) {
					System.out
							.println("dst must be a dfs dir if  more than one srcs exists");
					System.exit(-3);
				} else if (!fs.exists(new Path(dst)))
					fs.mkdirs(new Path(dst));
				recursive = true;
			}

			for (; index < args.length - 1; index++) {
				ret = 0;
				File pFile = new File(args[index]);
				if (pFile.isFile()) {
					singleFile = true;
					if (!puts(pFile.getAbsolutePath(), dst, force))
						ret = 1;
				} else if (pFile.isDirectory()) {
					if (!putdir(pFile.getAbsolutePath(), dst, force,
							!recursive))
						ret = 1;
				} else {
					System.out.printf("Src %s doesn't exists\n", args[index]);
					ret = 2;
				}
				System.out.println("Copy from "
						+ pFile.getAbsolutePath()
						+ " to "
						+ dst
						+ " "
						+ ((ret == 0) ? " Success" : " Fail")
						);
				System.out
						.println("*****************************************************************\n");
				if (ret != 0)
					succ = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Copy Failed");
			ret = -1;
		} finally {
			// Stale temp directories are cleaned even when the copy threw.
			RemoveObsolete();
		}

		if (!succ)
			ret = 9;

		// For single-file runs, codes 2 and 3 apply only if every copy succeeded, while code 1
		// replaces any earlier value.
		if (singleFile) {
			if (RSYNC_RET == 1)
				ret = 1;
			if (RSYNC_RET == 2 && succ)
				ret = 2;
			if (RSYNC_RET == 3 && succ)
				ret = 3;
		}

		System.exit(ret);
	}

}
