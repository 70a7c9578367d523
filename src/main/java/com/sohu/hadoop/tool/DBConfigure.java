package com.sohu.hadoop.tool;

/**
 * Where and how results are written to MySQL: the JDBC connection and the layout of the tables
 * DataOutputTable creates.
 */
public class DBConfigure {
	/**
	 * Type of the date column: datetime, or varchar(200) for any other value.
	 */
	public enum DateType {
		varchar, datetime
	}

	private String url = null;
	private String user = null;
	private String password = null;
	// CREATE TABLE 时的字符集
	private String dbCharset = "utf8";
	private String dateColName = "date";
	private DateType dateType = DateType.varchar;
	// 写入前是否先删除当天的数据
	private boolean clearOfDate = false;
	// 是否建 (date, title) 索引
	private boolean createDateTitleIndex = false;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getDateColName() {
		return dateColName;
	}

	public void setDateColName(String dateColName) {
		this.dateColName = dateColName;
	}

	public DateType getDateType() {
		return dateType;
	}

	public void setDateType(DateType dateType) {
		this.dateType = dateType;
	}

	public boolean isClearOfDate() {
		return clearOfDate;
	}

	public void setClearOfDate(boolean clearOfDate) {
		this.clearOfDate = clearOfDate;
	}

	public boolean isCreateDateTitleIndex() {
		return createDateTitleIndex;
	}

	public void setCreateDateTitleIndex(boolean createDateTitleIndex) {
		this.createDateTitleIndex = createDateTitleIndex;
	}
}
