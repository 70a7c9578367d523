/*
 * Tests finding scribe log files by modification time. findByTime lists the files under one
 * directory whose time falls in a window of the given length starting at a given minute.
 * findBy5Min applies a five-minute window over several base directories. touch makes an empty file
 * whose modification time is AT plus an offset in milliseconds, and returns its path with the
 * "file:" prefix the finders use.
 */
package com.evrovan.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScribeFileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The window start, in the form DateUtil.parseDatetimeStr reads; all offsets are counted from
	 * it.
	 */
	static final String AT = "201110181505";

	private String touch(String path, long offset) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		f.setLastModified(DateUtil.parseDatetimeStr(AT).getTime() + offset);
		return "file:" + f.getPath();
	}

	@Test
	public void findsScribeFilesOfAFiveMinuteWindowAndRunsItsMain() throws Exception {
		// Offsets 0, 60000 and 299999 all fall in the five minutes (300000 ms). The day
		// subdirectory is searched too.
		String a = touch("base/web_00000", 0), b = touch("base/day/web_00001", 60000),
				c = touch("base2/app_00002", 299999);
		// Excluded: the day_merged directory is skipped even at offset 0, and the other file is an
		// hour early.
		touch("base/day_merged/web_00003", 0);
		touch("base/day/web_00004", -3600000);
		List<String> found = ScribeFileUtil.findBy5Min(new String[] { tmp.getRoot() + "/base", tmp.getRoot() + "/base2" }, AT);
		Collections.sort(found);
		// After sorting, b comes first, because "base/day/" orders before "base/web_".
		assertEquals(Arrays.asList(b, a, c), found);

		// its fixed keytab login does nothing while Hadoop security is off
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ScribeFileUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().startsWith("result: ["));
	}

	@Test
	public void windowBoundsAndNameRule() throws Exception {
		// With a 10-second window, offsets 0 and 9999 are in, while 10000 (the end) and -1 are
		// out.
		String start = touch("d/a_00", 0), last = touch("d/b_0099", 9999);
		touch("d/c_00", 10000);
		touch("d/d_00", -1);
		// These two are inside the window but rejected by the name rule.
		touch("d/_00e", 0);
		touch("d/f_01", 0);
		Configuration conf = new Configuration();
		String dir = tmp.getRoot() + "/d";
		List<String> found = ScribeFileUtil.findByTime(conf, dir, AT, 10);
		Collections.sort(found);
		assertEquals(Arrays.asList(start, last), found);
		// A zero-length window finds nothing, and a negative one gives null rather than a list.
		assertEquals(0, ScribeFileUtil.findByTime(conf, dir, AT, 0).size());
		assertNull(ScribeFileUtil.findByTime(conf, dir, AT, -1));
		try {
			ScribeFileUtil.findByTime(conf, dir, "2011x018", 10);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
