package com.sohu.hadoop.tool;

import java.util.HashMap;
import java.util.Map;

public class HadoopTools {

	/**
	 * type 1 reads the "col=val&col=val" form, e.g. "pv=3&uv=2" gives {pv=3, uv=2}; a segment
	 * without a column name or with a non-numeric value is skipped. Any other type reads
	 * UIGSTool's "col:val," form.
	 */
	public static Map<String, Long> valFormatToHm(String value, int type) {
		if (type != 1) {
			return UIGSTool.valFormatToHm(value);
		}
		Map<String, Long> hm = new HashMap<String, Long>();
		if (value == null) {
			return hm;
		}
		for (String segment : value.split("&")) {
			int index = segment.lastIndexOf("=");
			if (index > 0) {
				try {
					hm.put(segment.substring(0, index),
							Long.parseLong(segment.substring(index + 1)));
				} catch (NumberFormatException e) {
				}
			}
		}
		return hm;
	}
}
