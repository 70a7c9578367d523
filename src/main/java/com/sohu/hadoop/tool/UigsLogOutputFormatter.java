/*
 * Converts tab-separated lines read from a Hadoop file, or from the files directly inside a
 * directory, into per-table rows written either to a database or to local files. Each entry point
 * makes two passes, with one thread per source file. The first pass fills the shared tableColumes
 * map with every table name and its columns. The output tables or files are then created, and the
 * second pass writes each row's values. cleanUp runs in finally, so the map is emptied after both
 * success and failure.
 */
package com.sohu.hadoop.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 由 uigs 日志格式，转换为输出。
 * 
 * 输入的每一行格式如下：
 * key:    Text : table::article_id , table为维度表的名称。 article_id若无则不填。
 * value : Text : colume@n=val&colume@m=val&...   (e.g. pv@30002=123&uv@30002=54)
 * 
 *
 * 分为两步完成输出：
 * 1、扫描一遍的到所有table(key的第一项)所包含的colume
 * 2、再扫描一遍的到每个key所有的colume所对应的val，并输出。
 * 
 *
 */
public class UigsLogOutputFormatter implements OutputFormatterInterface{
	
	private String date = null;
	private FileSystem fileSys = null;

	private Path[] srcFiles = null;
	/**
	 * Shared by all reader threads and keyed by the table part of each line's key, so it must be a
	 * concurrent map.
	 */
	private ConcurrentMap<String,DataOutputTable> tableColumes = new ConcurrentHashMap<String,DataOutputTable>();

	public UigsLogOutputFormatter(Configuration conf, String date) throws IOException{
		this.date = date;
		fileSys = FileSystem.get(conf);
	}
	
	public void writeToDB(Path src, DBConfigure dbConf) throws IOException{
		// A datetime target needs a 14-character stamp, so "20120315" becomes "20120315000000".
		// The field itself is changed, and the padded value is what the tables receive.
		if(dbConf.getDateType().equals(DBConfigure.DateType.datetime)){
			while(date.length()<14){
				date += "0";
			}
		}
		try {
			srcFiles = prepareSrc(src);
			travelFiles(TravelFileThread.LIST_TABLE_COLUME_ROUND);
			createTablesIfNeed(dbConf);
			travelFiles(TravelFileThread.WRITE_DATA_ROUND);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally{
			cleanUp();
		}
	}

	public void writeToLocal(Path src, String dest) throws IOException {
		try {
			srcFiles = prepareSrc(src);
			travelFiles(TravelFileThread.LIST_TABLE_COLUME_ROUND);
			// Files can only be created after the first pass, because each table's column set must
			// be complete first.
			createOutputFiles(dest);
			travelFiles(TravelFileThread.WRITE_DATA_ROUND);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}finally{
			cleanUp();
		}		
	}	
	
	private void createOutputFiles(String dest) throws IOException {
		File basePath = new File(dest);
		if(!basePath.isDirectory()){
			basePath.mkdirs();
		}
		for(DataOutputTable table : tableColumes.values()){
			table.createFileWriter(basePath);
		}		
	}

	private void createTablesIfNeed(DBConfigure dbConf) throws Exception {
		for(DataOutputTable table : tableColumes.values()){
			table.createTableInDB(dbConf);
			if (dbConf.isClearOfDate()){
				table.cleanDataOfDate(date);
			}
		}
	}

	/**
	 * Unknown round values return without reading anything. Each thread opens its file in its
	 * constructor, so an open failure stops the loop and leaves the threads already started still
	 * running.
	 */
	private void travelFiles(int round) throws IOException, InterruptedException {
		if (round!=TravelFileThread.LIST_TABLE_COLUME_ROUND && round!=TravelFileThread.WRITE_DATA_ROUND)
			return;
		TravelFileThread[] travelThread = new TravelFileThread[srcFiles.length];
		for(int i=0; i < srcFiles.length; i++){
			travelThread[i] = new TravelFileThread(srcFiles[i], round);
			travelThread[i].start();
		}
		// All threads are joined before any error is checked, so the tables are never touched
		// while a reader is still running. The join also makes each thread's error field visible
		// here.
		for(int i=0; i < srcFiles.length; i++){
			if (travelThread[i]!=null)
				travelThread[i].join();
		}
		// A read error in any file fails the pass instead of leaving that file's data out.
		for(TravelFileThread thread : travelThread){
			if (thread.error != null)
				throw thread.error;
		}
	}

	
	@SuppressWarnings("deprecation")
	private Path[] prepareSrc(Path src) throws IOException{
		ArrayList<Path> srcFiles = new ArrayList<Path>();
		// Only the direct non-directory children are read; subdirectories are not descended into.
		if (this.fileSys.getFileStatus(src).isDir()) {
			for (FileStatus file : fileSys.listStatus(src)) {
				if(!file.isDir()){
					srcFiles.add(file.getPath());
				}
			}
		} else {
			srcFiles.add(src);
		}
		return srcFiles.toArray(new Path[0]);
	}
	
	
	private void cleanUp() {
		for(DataOutputTable table : tableColumes.values()){
			table.cleanUp();
		}
		tableColumes.clear();		
	}

	class TravelFileThread extends Thread {
		private BufferedReader br;
		private IOException error;
		private final int round;	// 在第几遍扫描文件，一共需要两遍。
		
		public static final int LIST_TABLE_COLUME_ROUND = 1;
		public static final int WRITE_DATA_ROUND = 2;
		
		@SuppressWarnings("deprecation")
		TravelFileThread(Path file, int round) throws IOException{
			br = new BufferedReader(new InputStreamReader(
					fileSys.open(file), "UTF-8"));
			this.round = round;
		}
		
		public void run() {
			String line;
			try {
				while((line=(br.readLine()))!=null){
					// The key ends at the first tab. The table name ends at the first "::", and
					// the remaining text is the URL-encoded title.
					String key = line.substring(0, line.indexOf("\t"));
					String value = line.substring(line.indexOf("\t")+1, line.length());
					int index = key.indexOf("::");
					String table = key.substring(0, index);
					String title = key.substring(index+2, key.length());
					try{
						title = URLDecoder.decode(title, "utf-8");
					} catch(Exception e){
						e.printStackTrace();
					}
					
					Map<String, Long> columeValue = HadoopTools.valFormatToHm(value, 1);

					switch(round){
					case LIST_TABLE_COLUME_ROUND:
						// 多个线程可能同时发现同一个新表，只保留先放入的那个
						tableColumes.putIfAbsent(table, new DataOutputTable(table, date));
						for(String colume : columeValue.keySet()){
							if (!tableColumes.get(table).containsColume(colume)){
								tableColumes.get(table).addColume(colume);
							}
						}
						break;
					case WRITE_DATA_ROUND:
						// This assumes the first pass registered the table, which holds when both
						// passes read the same files.
						tableColumes.get(table).write(title, columeValue);
						break;
					}
				}
			} catch (IOException e) {
				// The error is stored here, not thrown, so that travelFiles can rethrow it after
				// the join.
				error = e;
			} finally {
				try {
					// Close failures are ignored, because the data has already been read or the
					// failure was already recorded.
					br.close();
				} catch (IOException e) {
				}
			}
			
		}
	}

}
