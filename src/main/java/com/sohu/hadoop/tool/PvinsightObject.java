/*
 * Holds nine string fields of one pvinsight access-log record, each with a plain getter and setter
 * and no checks, so a setter takes null and a getter returns whatever was last set. It shares suv,
 * time, ip, url, yyid and userAgent with PBObject and adds uuid, refer and areaCode.
 */
package com.sohu.hadoop.tool;

/**
 * One pvinsight access-log record as UIGSTool.getPvinsightObject reads it; fields it could not find stay null.
 */
public class PvinsightObject {
	/**
	 * PBObject's suv is the visitor id in UigsPvUv's UV key; here it is only stored and returned.
	 */
	private String suv = null;
	private String time = null;
	private String ip = null;
	private String uuid = null;
	private String refer = null;
	private String url = null;
	private String areaCode = null;
	private String yyid = null;
	private String userAgent = null;

	public String getSuv() {
		return suv;
	}

	public void setSuv(String suv) {
		this.suv = suv;
	}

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

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRefer() {
		return refer;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * As in PBObject, the accessors for yyid are spelled getYYID and setYYID.
	 */
	public String getYYID() {
		return yyid;
	}

	public void setYYID(String yyid) {
		this.yyid = yyid;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
