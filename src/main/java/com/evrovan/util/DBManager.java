package com.evrovan.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hadoop.conf.Configuration;

/**
 * Connection to the benchmark MySQL database named by bench.mysql.dbName, with host, port, user
 * and password from the other bench.mysql.* settings.
 */
public class DBManager {

	private Connection conn = null;

	public DBManager(Configuration config) {
		String url = "jdbc:mysql://" + config.get("bench.mysql.host", "127.0.0.1") + ":"
				+ config.get("bench.mysql.port", "3306") + "/"
				+ config.get("bench.mysql.dbName", "benchmark");
		try {
			conn = DriverManager.getConnection(url, config.get("bench.mysql.user", "root"),
					config.get("bench.mysql.password", ""));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * Returns null when the query fails; the error is printed.
	 */
	public ResultSet ExecQuery(String sql) {
		try {
			Statement stmt = conn.createStatement();
			return stmt.executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean Exec(String sql) {
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void Destroy() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
