/*
 * Checks that DateUtil.parseDatetimeStr reads a yyyyMMddHHmmss string given as a prefix of 4, 6,
 * 8, 10, 12 or 14 digits, filling the missing fields with their lowest values. It also checks that
 * an odd or over-long input is cut to the longest such prefix, that null or fewer than 4
 * characters gives null, and that non-digits throw ParseException. time() builds the expected
 * instants with SimpleDateFormat in the JVM's default time zone.
 */
package com.evrovan.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {
	static long time(String yyyyMMddHHmmss) throws ParseException {
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss).getTime();
	}

	@Test
	public void parsesEachPrefixLength() throws Exception {
		assertEquals(time("20110101000000"), DateUtil.parseDatetimeStr("2011").getTime());
		assertEquals(time("20111001000000"), DateUtil.parseDatetimeStr("201110").getTime());
		assertEquals(time("20111018000000"), DateUtil.parseDatetimeStr("20111018").getTime());
		assertEquals(time("20111018150000"), DateUtil.parseDatetimeStr("2011101815").getTime());
		assertEquals(time("20111018150500"), DateUtil.parseDatetimeStr("201110181505").getTime());
		assertEquals(time("20111018150507"), DateUtil.parseDatetimeStr("20111018150507").getTime());
	}

	@Test
	public void cutsOddAndLongInputAndRejectsShortOrBadOnes() throws Exception {
		// Lengths 5, 9, 13 and 16 are cut to 4, 8, 12 and 14: "20111" reads as "2011", and
		// "2011101815050799" as "20111018150507".
		assertEquals(time("20110101000000"), DateUtil.parseDatetimeStr("20111").getTime());
		assertEquals(time("20111018000000"), DateUtil.parseDatetimeStr("201110189").getTime());
		assertEquals(time("20111018150500"), DateUtil.parseDatetimeStr("2011101815059").getTime());
		assertEquals(time("20111018150507"), DateUtil.parseDatetimeStr("2011101815050799").getTime());
		// Three characters are below the 4-digit year minimum, so null is returned instead of an
		// exception.
		assertNull(DateUtil.parseDatetimeStr("201"));
		assertNull(DateUtil.parseDatetimeStr(null));
		try {
			// The x falls inside the 6-digit prefix, so the month field cannot be parsed and a
			// ParseException is thrown.
			DateUtil.parseDatetimeStr("20x11018");
			fail();
		} catch (ParseException expected) {
		}
	}
}
