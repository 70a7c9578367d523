/*
 * Tests UIGSTool's line parsers on two log forms. In the access-log form, an IP and a bracketed
 * time are followed by a quoted request, whose file name gives the type and whose query holds the
 * pingback parameters; then come the referer, the user agent and two ids. In the tab-separated
 * pingback form, the parameters sit between "(type" and ")". getPBObject turns a line into a
 * PBObject, and getPBMap turns its pingback string into a decoded parameter map. Smaller parsers
 * and the converters between value strings and maps, shared with HadoopTools, are checked too.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class UIGSToolTest {
	/**
	 * After the request come the referer and the quoted user agent, then the YYID and the suv.
	 */
	static final String ACCESS_LINE = "203.0.113.20 [27/Oct/2009:18:48:36 +0800] \"GET /pv.gif?uigs_productid=music&uigs_t=1343648149696593&uigs_uuid=1343648149696266&uigs_page=index_new&uigs_version=v1.1&uigs_refer=http%3A%2F%2Fwww.evrovan.com%2F HTTP/1.1\" \"http://www.evrovan.com/web?query=x&dp=1\" \"Mozilla/4.0 (compatible; MSIE 7.0)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";

	@Test
	public void parsesTheAccessLogSampleAndAPingbackLine() {
		PBObject obj = UIGSTool.getPBObject(ACCESS_LINE);
		assertEquals("27/Oct/2009:18:48:36 +0800", obj.getTime());
		assertEquals("203.0.113.20", obj.getIp());
		assertEquals("1253067737890923", obj.getSuv());
		assertEquals("24E0EBE852A0A0EDA55B9A606A05BF1F", obj.getYYID());
		assertEquals("http://www.evrovan.com/web?query=x&dp=1", obj.getUrl());
		// The type is the request's file name without ".gif".
		assertEquals("pv", obj.getType());
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0)", obj.getUserAgent());
		Map map = UIGSTool.getPBMap(obj.getPingbackString());
		assertEquals("music", map.get("uigs_productid"));
		assertEquals("index_new", map.get("uigs_page"));
		// Values are percent-decoded, and uigs_t is left out of the map.
		assertEquals("http://www.evrovan.com/", map.get("uigs_refer"));
		assertEquals(null, map.get("uigs_t"));

		// Fields in order: time, IP, suv, YYID, URL, "(type", one parameter per field, ")" and the
		// user agent.
		String pingback = "01/Sep/2009:00:00:00 +0800\t203.0.113.10\t1251730657651039\t-\thttp://v.example/v?w=1&\t(cl\tuigs_productid=video\trn=414\t)\tMozilla/4.0";
		obj = UIGSTool.getPBObject(pingback);
		assertEquals("01/Sep/2009:00:00:00 +0800", obj.getTime());
		assertEquals("1251730657651039", obj.getSuv());
		assertEquals("http://v.example/v?w=1&", obj.getUrl());
		assertEquals("cl", obj.getType());
		assertEquals("414", UIGSTool.getPBMap(obj.getPingbackString()).get("rn"));
		assertEquals("Mozilla/4.0", obj.getUserAgent());

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			UIGSTool.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// main prints only the time of a sample line.
		assertEquals("27/Oct/2009:18:48:36 +0800\n", printed.toString());
	}

	@Test
	public void parsesTrickyLinesAsFarAsTheyGo() {
		// Null or empty input gives an object with no fields rather than an exception.
		assertEquals(null, UIGSTool.getPBObject(null).getTime());
		assertEquals(null, UIGSTool.getPBObject("").getTime());
		// a request file without an extension gives no record at all
		assertEquals(null, UIGSTool.getPBObject(ACCESS_LINE.replace("/pv.gif?", "/pv?")).getTime());
		// %09 and %0A decode to tab and newline, which show up as spaces. The refer value keeps
		// its own '?', '=' and '&'.
		String target = "/pv.gif?uigs_page=a%09b%0Ac&uigs_t=5&uigs_refer=http://x/?q=1&r=2";
		PBObject obj = UIGSTool.getPBObject(ACCESS_LINE.replaceFirst("/pv\\.gif\\?[^ ]*", target));
		Map expected = new HashMap();
		expected.put("uigs_page", "a b c");
		expected.put("uigs_refer", "http://x/?q=1&r=2");
		assertEquals(expected, UIGSTool.getPBMap(obj.getPingbackString()));

		obj = UIGSTool.getPBObject("t\tip\t\t-\thttp://u/\t(cl\ta=1\t)\t");
		// An empty suv field stays empty, and a line ending after ")" gives an empty user agent.
		assertEquals("", obj.getSuv());
		assertEquals("cl", obj.getType());
		assertEquals("", obj.getUserAgent());
		// A line that stops at ")" still yields the YYID but no URL.
		obj = UIGSTool.getPBObject("t\tip\tsuv\t-\t)");
		assertEquals("-", obj.getYYID());
		assertEquals(null, obj.getUrl());
		// a parameter without '=' is skipped and the next one still read
		obj = UIGSTool.getPBObject(ACCESS_LINE.replace("/pv.gif?", "/pv.gif?flag&"));
		assertEquals("index_new", UIGSTool.getPBMap(obj.getPingbackString()).get("uigs_page"));
		// a value ending with ')' does not end the pingback block
		obj = UIGSTool.getPBObject("t\tip\tsuv\t-\thttp://u/\t(cl\ta=x(1)\tb=2\t)\tUA");
		assertEquals("2", UIGSTool.getPBMap(obj.getPingbackString()).get("b"));
		assertEquals("UA", obj.getUserAgent());

		PvinsightObject pv = UIGSTool.getPvinsightObject("suv1 [01/Jan/2024:10:00:00 +0800] 10.0.0.1"
				+ " \"GET /p.gif?uuid=U1?t=5?r?=http://ref/ HTTP/1.1\" \"http://page/\" 200 0571 - YY1 \"UA x\" -");
		assertArrayEquals(new String[] { "suv1", "01/Jan/2024:10:00:00 +0800", "10.0.0.1", "U1", "http://ref/",
				"http://page/", "0571", "YY1", "UA x" }, new String[] { pv.getSuv(), pv.getTime(), pv.getIp(),
				pv.getUuid(), pv.getRefer(), pv.getUrl(), pv.getAreaCode(), pv.getYYID(), pv.getUserAgent() });

		expected.clear();
		expected.put("a", "2");
		// The later a wins, while b= and c, which have no value, are dropped; the text before '?'
		// is ignored.
		assertEquals(expected, UIGSTool.getParaHm("http://x/p?a=1&b=&a=2&c"));
		expected.put("k", "v");
		expected.remove("a");
		// Without a '?' the whole string is read as parameters, and m= is dropped.
		assertEquals(expected, UIGSTool.getParaHm("k=v&m="));
		// Seven slots: after the IP and the bracketed time, the unparsable rest leaves nulls.
		assertArrayEquals(new String[] { "1.2.3.4", "t", null, null, null, null, null },
				UIGSTool.getValues("1.2.3.4 [t] junk"));
	}

	@Test
	public void readsAndBuildsBothValueForms() {
		Map<String, Long> expected = new TreeMap<String, Long>();
		expected.put("a", 1L);
		expected.put("c:d", 2L);
		// the UIGS form: segments end with a comma
		assertEquals(expected, UIGSTool.valFormatToHm("a:1,b:x,c:d:2,last:3"));
		// valHmToString's output plus a closing comma, read in form 2, gives the same map back.
		assertEquals(expected, HadoopTools.valFormatToHm(UIGSTool.valHmToString(expected) + ",", 2));
		// The column name goes before "(uv)", followed by the key and suv, each after "::"; a null
		// column leaves a bare "(uv)".
		assertEquals("uv(uv)::pv::a::s", UIGSTool.toUVString("pv::a", "s", "uv"));
		assertEquals("(uv)::pv::a::s", UIGSTool.toUVString("pv::a", "s", null));

		expected.clear();
		expected.put("pv", 3L);
		expected.put("a=b", 4L);
		expected.put("click", -1L);
		// In form 1 the segments are split at '&', and the number follows the last '=', so a=b=4
		// gives "a=b". An empty name, a non-number and an empty segment are dropped, while
		// negatives are kept.
		assertEquals(expected, HadoopTools.valFormatToHm("pv=3&a=b=4&=5&uv=x&&click=-1", 1));
		assertEquals(0, HadoopTools.valFormatToHm(null, 1).size());
	}
}
