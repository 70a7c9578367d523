package com.sohu.hadoop.tool;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class UIGSToolTest {
	static final String ACCESS_LINE = "203.0.113.20 [27/Oct/2009:18:48:36 +0800] \"GET /pv.gif?uigs_productid=music&uigs_t=1343648149696593&uigs_uuid=1343648149696266&uigs_page=index_new&uigs_version=v1.1&uigs_refer=http%3A%2F%2Fwww.evrovan.com%2F HTTP/1.1\" \"http://www.evrovan.com/web?query=x&dp=1\" \"Mozilla/4.0 (compatible; MSIE 7.0)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";

	@Test
	public void parsesTheAccessLogSampleAndAPingbackLine() {
		PBObject obj = UIGSTool.getPBObject(ACCESS_LINE);
		assertEquals("27/Oct/2009:18:48:36 +0800", obj.getTime());
		assertEquals("203.0.113.20", obj.getIp());
		assertEquals("1253067737890923", obj.getSuv());
		assertEquals("24E0EBE852A0A0EDA55B9A606A05BF1F", obj.getYYID());
		assertEquals("http://www.evrovan.com/web?query=x&dp=1", obj.getUrl());
		assertEquals("pv", obj.getType());
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0)", obj.getUserAgent());
		Map map = UIGSTool.getPBMap(obj.getPingbackString());
		assertEquals("music", map.get("uigs_productid"));
		assertEquals("index_new", map.get("uigs_page"));
		assertEquals("http://www.evrovan.com/", map.get("uigs_refer"));
		assertEquals(null, map.get("uigs_t"));

		String pingback = "01/Sep/2009:00:00:00 +0800\t203.0.113.10\t1251730657651039\t-\thttp://v.example/v?w=1&\t(cl\tuigs_productid=video\trn=414\t)\tMozilla/4.0";
		obj = UIGSTool.getPBObject(pingback);
		assertEquals("01/Sep/2009:00:00:00 +0800", obj.getTime());
		assertEquals("1251730657651039", obj.getSuv());
		assertEquals("http://v.example/v?w=1&", obj.getUrl());
		assertEquals("cl", obj.getType());
		assertEquals("414", UIGSTool.getPBMap(obj.getPingbackString()).get("rn"));
		assertEquals("Mozilla/4.0", obj.getUserAgent());
	}
}
