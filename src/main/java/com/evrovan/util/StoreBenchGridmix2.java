/*
 * Records gridmix2 benchmark runs in two MySQL tables: one summary row per run in Gridmix2Info,
 * and one row per job in Gridmix2JobInfo, whose gridmix2id column refers to the summary row's id.
 * The constructor creates either table when information_schema reports it absent, so an instance
 * is ready to insert once it is built. Callers store the run summary first with storeGridmix2Info
 * and pass the returned id to storeGridmix2JobInfo for each job. close releases the DBManager that
 * all these calls share.
 */
package com.evrovan.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class StoreBenchGridmix2 {

	public static final String tableName1="Gridmix2Info";
	public static final String tableName2="Gridmix2JobInfo";
	
	
	/**
	 * Set once in the constructor and used by both insert methods and by close.
	 */
	DBManager dbm=null;
	
	public StoreBenchGridmix2(Configuration config){
		dbm=new DBManager(config);
	    // The count is read as a string. A table present in the configured schema (default
	    // benchmark) gives "1" and an absent one gives "0", and only a value other than "1" leads
	    // to the CREATE TABLE below.
	    ResultSet rs = dbm.ExecQuery("SELECT COUNT(*) FROM information_schema.tables  WHERE table_schema = '" + config.get("bench.mysql.dbName","benchmark")
                + "'  AND table_name='" + tableName1 + "'");
        try {
                // 不存在则创建
                if (rs.next() && !rs.getString(1).equals("1")) {
                        String sql = "CREATE TABLE `"+tableName1+"` ("+
                                    "`id` int(11) NOT NULL auto_increment, "+
                                    "`startTime` BIGINT ,"+
                                    
                                    "`endTime` BIGINT ,"+
                                    "`execTime` BIGINT ,"+
                                    "`successJob` int , "+
                                    "`failJob` int , "+
                                    "`totalJob` int, "+
                                    "PRIMARY KEY  (`id`))";
                                    
                        // Appended after the closing parenthesis of the column list, so the table
                        // options follow it directly.
                        sql += "ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET=" + "gbk" + " ROW_FORMAT=DYNAMIC";
                        dbm.Exec(sql);
                       }
        	  // Checked after the summary table is created, because this table's foreign key names
        	  // that table.
        	  ResultSet rs2 = dbm.ExecQuery("SELECT COUNT(*) FROM information_schema.tables  WHERE table_schema = '" + config.get("bench.mysql.dbName","benchmark")
                  + "'  AND table_name='" + tableName2 + "'");
  
      	  if (rs2.next() && !rs2.getString(1).equals("1")) {
                  String sql = "CREATE TABLE `"+tableName2+"` ("+
                              "`id` int(11) NOT NULL auto_increment, "+
                              "`jobid` text ,"+
                              "`jobname` text ,"+
                              "`json` text , "+
                              "`gridmix2id` int , "+
                              
                              "PRIMARY KEY  (`id`), "+
                              "FOREIGN KEY (`gridmix2id`)" +
                   		" REFERENCES `"+tableName1+"` (`id`)"+
                   		" ON DELETE CASCADE"+
                   		" ON UPDATE CASCADE)";
                              
                  sql += "ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET=" + "gbk" + " ROW_FORMAT=DYNAMIC";
                  dbm.Exec(sql);
                 }
        } catch (SQLException e) {
                // A failure is only printed, so construction still completes and later inserts run
                // against whatever tables exist.
                e.printStackTrace();
        }
        
		
	}
	
	/**
	 * Inserts one summary row and returns its auto-increment id, read from the generated keys, for
	 * use as gridmix2Id of the job rows. Returns -1 when no key comes back or when any
	 * SQLException occurs.
	 */
	public int  storeGridmix2Info(long startTime,long endTime,long execTime,
							   int success, int fail, int total	 ){
		Connection conn=dbm.getConnection();
        int genetatedId = -1;
        try {
        	
        	PreparedStatement prepStat=conn.prepareStatement(
        			"insert into "+tableName1+"(startTime,endTime," +
        					"execTime,successJob,failJob,totalJob) values(?," +
        					"?,?,?,?,?)",
    				Statement.RETURN_GENERATED_KEYS
    				);
        	prepStat.setLong(1, startTime);
        	prepStat.setLong(2, endTime);
        	prepStat.setLong(3, execTime);
        	prepStat.setInt(4, success);
        	prepStat.setInt(5, fail);
        	prepStat.setInt(6, total);
        	prepStat.addBatch();
        	prepStat.executeUpdate();
        	ResultSet rs = prepStat.getGeneratedKeys();
        	if (rs.next()) {
                genetatedId = rs.getInt(1);
            }
        	rs.close();
        	prepStat.close();
			return genetatedId;
			
        } catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
        
	}
	
	/**
	 * Inserts one job row tied to the summary row gridmix2Id, storing the map as JSON object text
	 * built here. Returns true after the insert and false on SQLException.
	 */
	public boolean storeGridmix2JobInfo(String jobId,String jobName, 
			Map<String,String> json,int gridmix2Id){
        Connection conn=dbm.getConnection();
        
        try {
        	PreparedStatement prepStat=conn.prepareStatement("insert into "+tableName2+"(jobid,jobname," +
        			"json,gridmix2id) values(?,?,?,?)");
        	StringBuffer sb=new StringBuffer();
        	int size=json.entrySet().size();
        	int i=0;
        	sb.append("{");
        	// A comma follows every entry but the last, so a map of k1=v1 and k2=v2 becomes {"k1"
        	// : "v1","k2" : "v2"}, and an empty map gives {}. Entry order is the map's own
        	// iteration order.
        	for (Map.Entry<String, String> entry : json.entrySet()){
        		sb.append(StoreBenchInfo.jsonString(entry.getKey())+" : "+StoreBenchInfo.jsonString(entry.getValue()));
        		
        		if (i<size-1) {
        			sb.append(",");
        		}
        		i++;
        	}
        	sb.append("}");
		 	prepStat.setString(1, jobId);
		 	prepStat.setString(2, jobName);
		 	prepStat.setString(3, sb.toString());
		 	prepStat.setInt(4, gridmix2Id);
		 	prepStat.addBatch();
		 	prepStat.executeUpdate();
		 	prepStat.close();
			return true;
        } catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void close() {
		dbm.Destroy();
	}
}
