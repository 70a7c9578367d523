/*
 * Stores benchmark job results as rows of the MySQL table benchInfo, and creates that table on
 * construction when information_schema reports it absent in the configured schema. Each storeToDB
 * call inserts one row holding the job type, id, name and date, plus JSON object text built from a
 * string map. jsonString quotes the keys and values here and is also used by StoreBenchGridmix2.
 */
package com.evrovan.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * 保存Benchmark的结果到数据表，便于统计分析
 */
public class StoreBenchInfo {

	public static final String tableName="benchInfo";
	
	
	DBManager dbm=null;
	
	public StoreBenchInfo(Configuration config){
		dbm=new DBManager(config);
	    ResultSet rs = dbm.ExecQuery("SELECT COUNT(*) FROM information_schema.tables  WHERE table_schema = '" + config.get("bench.mysql.dbName","benchmark")
                + "'  AND table_name='" + tableName + "'");
        try {
                // 不存在则创建
                if (rs.next() && !rs.getString(1).equals("1")) {
                        String sql = "CREATE TABLE `"+tableName+"` ("+
                                    "`id` int(11) NOT NULL auto_increment, "+
                                    "`jobtype` varchar(255) ,"+
                                    "`jobid` text ,"+
                                    "`jobname` text ,"+
                                    "`json` text , "+
                                    "`jobdate` datetime , "+
                                    "PRIMARY KEY  (`Id`))";
                                    
                        sql += "ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET=" + "gbk" + " ROW_FORMAT=DYNAMIC";
                        dbm.Exec(sql);
                       }
        } catch (SQLException e) {
                e.printStackTrace();
        }
        
		
	}
	
	
	/**
	 * Returns true once the row is inserted and false on SQLException. The map becomes text such
	 * as {"k" : "v","k2" : "v2"}, or {} when it is empty.
	 */
	public boolean storeToDB(String jobId,String jobName
			,Map<String,String> json,String jobType,Timestamp dt){
        Connection conn=dbm.getConnection();
        
        try {
        	PreparedStatement prepStat=conn.prepareStatement("insert into "+tableName+"(jobtype,jobid,jobname," +
        			"json,jobdate) values(?,?,?,?,?)");
        	StringBuffer sb=new StringBuffer();
        	int size=json.entrySet().size();
        	int i=0;
        	sb.append("{");
        	for (Map.Entry<String, String> entry : json.entrySet()){
        		sb.append(jsonString(entry.getKey())+" : "+jsonString(entry.getValue()));
        		
        		if (i<size-1) {
        			sb.append(",");
        		}
        		i++;
        	}
        	sb.append("}");
		 	prepStat.setString(1, jobType);
		 	prepStat.setString(2, jobId);
		 	prepStat.setString(3, jobName);
		 	prepStat.setString(4, sb.toString());
		 	prepStat.setTimestamp(5,dt);
		 	prepStat.addBatch();
		 	prepStat.executeUpdate();
		 	prepStat.close();
			return true;
        } catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The string as a JSON string literal: quoted, with backslashes and quotes escaped.
	 */
	static String jsonString(String s) {
		// Backslashes are escaped before quotes so that the backslashes added for quotes are not
		// doubled again: a\b"c becomes "a\\b\"c". A null argument throws NullPointerException.
		return "\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}

	public void close() {
		dbm.Destroy();
	}
}
