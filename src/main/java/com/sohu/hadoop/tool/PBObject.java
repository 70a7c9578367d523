/*
 * Holds eight string fields of one pingback record, each with a plain getter and setter that check
 * nothing, so any value, null included, can be set. UigsPvUv's mapper reads type, suv and the
 * pingback string from it and drops the record when type or suv is null.
 */
package com.sohu.hadoop.tool;

/**
 * One pingback record as UIGSTool.getPBObject reads it; fields it could not find stay null.
 */
public class PBObject {
	private String time = null;
	private String ip = null;
	private String suv = null;
	private String yyid = null;
	private String url = null;
	/**
	 * The raw pingback parameters; UigsPvUv takes uigs_page from the map UIGSTool.getPBMap builds
	 * out of this string.
	 */
	private String pingbackString = null;
	/**
	 * Becomes the table part of UigsPvUv's "type::page" key, which ToolsTopReducer.getTable
	 * recovers as the text before the first "::".
	 */
	private String type = null;
	private String userAgent = null;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getSuv() {
		return suv;
	}

	public void setSuv(String suv) {
		this.suv = suv;
	}

	public String getYYID() {
		return yyid;
	}

	public void setYYID(String yyid) {
		this.yyid = yyid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPingbackString() {
		return pingbackString;
	}

	public void setPingbackString(String pingbackString) {
		this.pingbackString = pingbackString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
