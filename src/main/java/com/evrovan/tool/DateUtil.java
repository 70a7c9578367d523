/*
 * Parses a compact datetime string by matching a prefix of yyyyMMddHHmmss to the input's length.
 */
package com.evrovan.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.fs.Path;

public class DateUtil {
	private static final String DATETTIME_STR_FORMAT = "yyyyMMddHHmmss";
	
	public static final Date parseDatetimeStr(String datetime) throws ParseException {
		if (datetime == null)
			return null;
		int strlen = datetime.length();
		// The length is capped at 14, inputs shorter than 4 return null, and an odd length drops
		// its last character; a 9-character input is parsed with yyyyMMdd.
		if (strlen > 14) {
			strlen = 14;
		} else if (strlen < 4) {
			return null;
		} else if ((strlen & 0x1) != 0) {
			strlen--;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATETTIME_STR_FORMAT.substring(0, strlen));
		return format.parse(datetime.substring(0, strlen));
	}

	public static void main(String[] args) throws Exception {
		Path p = new Path("/a/b/c");
		System.out.println("name:" + p.toString());
	}
}
