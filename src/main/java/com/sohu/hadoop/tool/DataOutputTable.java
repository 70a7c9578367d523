/*
 * Gathers the numeric column names for one output table and one date, then writes rows of
 * per-column long values to a MySQL table, a tab-separated local file, or both. Callers add every
 * column with addColume before calling createTableInDB and createFileWriter, because both read the
 * column set at that moment to build the table definition and the file header. write then sends
 * each row to whichever sink was opened, and cleanUp closes the connection and the file. The
 * column set is a sorted concurrent set, and the row writers lock on this instance, so rows from
 * several threads do not interleave.
 */
package com.sohu.hadoop.tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class DataOutputTable {
	private String tableName;
	/**
	 * Kept in natural sorted order, which fixes one column order for the file header and for every
	 * file row.
	 */
	private Set<String> columeNames;
	private Connection conn;
	private PrintWriter filePrintWriter;
	/**
	 * Defaults to "date" and is replaced by the configured name in createTableInDB, so a file
	 * writer opened before that call writes "date" in its header.
	 */
	private String dateColumeName="date";
	/**
	 * The date value written into every row, which is separate from the name of the date column.
	 */
	private String date;
	
	public DataOutputTable(String tableName,String date) {
		this.tableName = tableName;
		this.date=date;
		this.columeNames=new ConcurrentSkipListSet<String>();
	}
	
	public void cleanUp(){
		try {
			if (conn!=null){
				this.conn.close();
			}
			if (this.filePrintWriter!=null){
				this.filePrintWriter.close();
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public boolean containsColume(String colume){
		return this.columeNames.contains(colume);
	}
	
	public boolean addColume(String colume){
		return this.columeNames.add(colume);
	}
	
	public Set<String> getColumes(){
		return columeNames;
	}
	
	public String getTableName(){
		return this.tableName;
	}
	
	public void createTableInDB(DBConfigure dbConf) throws Exception {
		// Opens the connection only once. cleanDataOfDate and writeToDb then share it, so this
		// method must run before either of them.
		if (conn==null){
			conn=ToolKits.getConnection(dbConf);
		}
		
		this.dateColumeName=dbConf.getDateColName();
		DatabaseMetaData meta = conn.getMetaData();
		ResultSet rs = meta.getTables(null, null, this.tableName, null);
		// The table already exists; later deletes and inserts still use dbConf's date column.
		if (rs.next()) {
			rs.close();
			return;
		}
		rs.close();
		String sql="CREATE TABLE `"+this.tableName+"` ("+
                   "`id` int(11) NOT NULL auto_increment,"+
                   "`title` varchar(2000) default NULL,"+
                   "`"+this.dateColumeName+"` ";
		// The date column is either datetime or varchar(200), and each count column is a bigint
		// defaulting to 0, so a row that omits a column stores 0 there.
		if (dbConf.getDateType().equals(DBConfigure.DateType.datetime)) sql+="datetime default NULL,";
		else sql+="varchar(200) default NULL,";
		
		Iterator<String> iter=columeNames.iterator();
		while(iter.hasNext()){
			String columeName=iter.next();
			sql+="`"+columeName+"` bigint(40) default '0',";
		}
		sql+="PRIMARY KEY  (`id`)"+
		     (dbConf.isCreateDateTitleIndex()?", KEY `date_title` (`"+this.dateColumeName+"`,`title`)":"")+
			" ) "+
		     "ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET="+dbConf.getDbCharset();
		
		System.out.println(sql);
		
		PreparedStatement pstmt=this.conn.prepareStatement(sql);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Deletes the rows whose date column equals the given value, which may differ from this
	 * table's own date. Needs the connection opened by createTableInDB.
	 */
	public void cleanDataOfDate(String date) throws SQLException{
		String sql="delete from "+this.tableName+" where "+this.dateColumeName+"=?";
		PreparedStatement pstmt=this.conn.prepareStatement(sql);
		pstmt.setString(1, date);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	public void createFileWriter(File basePath) throws IOException{
		// The file sits in basePath, named after the table and the date joined by a dot, and any
		// existing file of that name is replaced.
		File file=new File(basePath,this.tableName+"."+date);
		if (file.isFile()){
			file.delete();
		}
		file.createNewFile();
		
		this.filePrintWriter=new PrintWriter(new BufferedWriter(new FileWriter(file)));
		filePrintWriter.print("title\t");
		Iterator<String> iter=columeNames.iterator();
		while(iter.hasNext()){
			String colume=iter.next();
			filePrintWriter.print(colume+'\t');
		}
		filePrintWriter.println(this.dateColumeName);
	}
	
	/**
	 * Returns true if at least one sink was written. An exception from the database write is
	 * printed, skips the file write for that row, and leaves the result false.
	 */
	public boolean write(String title,Map<String,Long> columeValue){
		boolean result=false;
		try {
			if (conn!=null){
				//到数据库执行写入
				this.writeToDb(title,columeValue);
				result=true;
			}
			
			if (this.filePrintWriter!=null){
				//到本地文件执行写入
				this.writeToLocal(title,columeValue);
				result=true;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
	private void writeToLocal(String title,Map<String,Long> columeValue) throws IOException{
		synchronized(this){
			filePrintWriter.print(title);
			Iterator<String> iter=this.columeNames.iterator();
			while(iter.hasNext()){
				String colume=iter.next();
				// A column missing from the map prints as null.
				filePrintWriter.print("\t"+columeValue.get(colume));
			}
			filePrintWriter.println("\t"+this.date);
		}
	}
	
	private void writeToDb(String title,Map<String,Long> columeValue) throws SQLException{
		StringBuffer keys=new StringBuffer("");
		StringBuffer values=new StringBuffer("");
		Iterator<String> iter=columeValue.keySet().iterator();
		
		while(iter.hasNext()){
			String colume=iter.next();
			// A null value throws NullPointerException on unboxing, and write catches it.
			long value=columeValue.get(colume);
			if (keys.length()==0) keys.append(colume);
			else keys.append(","+colume);

			if (values.length()==0) values.append(value);
			else values.append(","+value);
		}
		
		// title and date are added once and bound as parameters; an empty map gives
		// insert into T (title,date) values (?,?)
		boolean hasColumes=keys.length()>0;
		keys.append((hasColumes?",":"")+"title,"+this.dateColumeName);
		values.append((hasColumes?",":"")+"?,?");
		
		// Column names and values go into the SQL text, and only title and date are bound, so they
		// are parameters 1 and 2. For entries a=3 then b=5 this gives insert into T
		// (a,b,title,date) values (3,5,?,?).
		String sql="insert into "+this.tableName+" (" + keys + ") values (" + values + ")";
		
		// Serialises statements from concurrent write calls on the one shared connection.
		synchronized(this){
			PreparedStatement pstmt=this.conn.prepareStatement(sql);
			try {
				pstmt.setString(1, title);
				pstmt.setString(2, this.date);
				pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
		}
	}
	
}
