/*
 * Serializes and reads back MultiTypeWritableComparable, OffsumPageWritable and OriginPageWritable
 * through Hadoop's in-memory buffers. It also sorts their serialized bytes with the comparator a
 * job's sort would use. write and read are the shared round-trip helpers. read fills a given
 * instance, so tests can pass one that already holds another record. The second test covers null
 * and empty fields, reused instances, a null url, and input cut short.
 */
package com.evrovan.mapreduce.lib.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.junit.Test;

public class WritablesTest {

	static byte[] write(Writable w) throws IOException {
		DataOutputBuffer out = new DataOutputBuffer();
		w.write(out);
		// getData returns the whole backing array, which can be longer than what was written, so
		// it is trimmed to getLength.
		return Arrays.copyOf(out.getData(), out.getLength());
	}

	static <T extends Writable> T read(byte[] b, T into) throws IOException {
		DataInputBuffer in = new DataInputBuffer();
		in.reset(b, b.length);
		into.readFields(in);
		return into;
	}

	/** Sorts the records' bytes with the comparator a job's sort uses for their class. */
	static List<byte[]> sortSerialized(Class<?> c, Writable... records) throws IOException {
		// WritableComparator.get returns the comparator registered for the class, or a generic one
		// that deserializes both records and calls compareTo; asSubclass throws if the class is
		// not a WritableComparable.
		final WritableComparator comparator = WritableComparator.get(c.asSubclass(WritableComparable.class));
		List<byte[]> list = new ArrayList<byte[]>();
		for (Writable w : records)
			list.add(write(w));
		Collections.sort(list, new Comparator<byte[]>() {
			public int compare(byte[] a, byte[] b) {
				return comparator.compare(a, 0, a.length, b, 0, b.length);
			}
		});
		return list;
	}

	static MultiTypeWritableComparable key(int type, byte[] value) {
		MultiTypeWritableComparable k = new MultiTypeWritableComparable();
		k.setType((byte) type);
		k.setRealBytes(value);
		return k;
	}

	static List<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Test
	public void keysAndValuesSurviveSerializationAndSortAsCompareToSays() throws Exception {
		// keys order by their bytes (unsigned), then by type
		List<byte[]> sorted = sortSerialized(MultiTypeWritableComparable.class, key(0, new byte[] {(byte) 0x80}),
				key(5, new byte[] {1}), key(1, new byte[] {0x7f}), key(0, new byte[] {1, 2}), key(0, new byte[] {1}));
		String[] expected = {"0:[1]", "0:[1, 2]", "5:[1]", "1:[127]", "0:[-128]"};
		for (int i = 0; i < expected.length; i++) {
			MultiTypeWritableComparable k = read(sorted.get(i), new MultiTypeWritableComparable());
			assertEquals(expected[i], k.getType() + ":" + Arrays.toString(k.getRealBytes()));
		}

		// Every field, including each list entry, must come back unchanged.
		OffsumPageWritable offsum = read(write(new OffsumPageWritable("http://b/", true, list("a1", "a2"), list("1024"), list("text/html"))),
				new OffsumPageWritable());
		assertEquals("http://b/", offsum.getUrl());
		assertEquals(true, offsum.getIs_deleted());
		assertEquals(list("a1", "a2"), offsum.getAttributes());
		assertEquals(list("1024"), offsum.getOriginalsize());
		assertEquals(list("text/html"), offsum.getContenttype());
		// the url alone orders pages: equal urls compare equal whatever else they hold
		sorted = sortSerialized(OffsumPageWritable.class, offsum, new OffsumPageWritable("http://a/", false, list(), list(), list()),
				new OffsumPageWritable("http://c/", false, list(), list(), list()));
		assertEquals("http://a/", read(sorted.get(0), new OffsumPageWritable()).getUrl());
		assertEquals("http://b/", read(sorted.get(1), new OffsumPageWritable()).getUrl());
		// is_deleted and all three lists differ here, yet compareTo returns 0.
		assertEquals(0, offsum.compareTo(new OffsumPageWritable("http://b/", false, list(), list(), list())));

		OriginPageWritable origin = read(write(new OriginPageWritable("http://b/", true, true, list("a"), list("h1", "h2"), list("r"), 7)),
				new OriginPageWritable());
		assertEquals("http://b/", origin.getUrl());
		assertEquals(true, origin.getIs_deleted());
		assertEquals(true, origin.getIs_compressed());
		assertEquals(list("a"), origin.getAttributes());
		assertEquals(list("h1", "h2"), origin.getHeaders());
		assertEquals(list("r"), origin.getRedirects());
		assertEquals(7, origin.getFlag());
		// The flag values 7 and 9 do not affect the order; only the url does.
		sorted = sortSerialized(OriginPageWritable.class, origin, new OriginPageWritable("http://a/", false, false, list(), list(), list(), 9));
		assertEquals("http://a/", read(sorted.get(0), new OriginPageWritable()).getUrl());
		assertEquals(0, origin.compareTo(new OriginPageWritable("http://b/", false, false, list(), list(), list(), 0)));
	}

	@Test
	public void nullAndEmptyFieldsAndReusedInstances() throws Exception {
		// a null and an empty value are both written as length 0 and read back as an empty value,
		// also into an instance that held another key
		byte[] empty = write(key(3, new byte[0]));
		// key(3, null) and key(3, new byte[0]) must give identical bytes.
		assertArrayEquals(empty, write(key(3, null)));
		MultiTypeWritableComparable fresh = read(empty, new MultiTypeWritableComparable());
		// The length counts the type byte, so a key with no value bytes has length 1.
		assertEquals(1, fresh.getLength());
		// The target instance first held type 0 and value {1, 2}; both must be replaced by what is
		// read.
		MultiTypeWritableComparable reused = read(empty, read(write(key(0, new byte[] {1, 2})), new MultiTypeWritableComparable()));
		assertEquals(3, reused.getType());
		assertArrayEquals(new byte[0], reused.getRealBytes());
		// an empty key sorts as its type byte alone, before a longer key it begins
		List<byte[]> sorted = sortSerialized(MultiTypeWritableComparable.class, key(0, new byte[] {3}), key(3, null));
		assertArrayEquals(empty, sorted.get(0));

		// empty url and lists survive; reading into a used instance drops its old entries
		OffsumPageWritable offsum = read(write(new OffsumPageWritable("", false, list(), list(), list())),
				read(write(new OffsumPageWritable("x", true, list("a"), list("1"), list("t"))), new OffsumPageWritable()));
		assertEquals("", offsum.getUrl());
		assertFalse(offsum.getIs_deleted());
		assertEquals(list(), offsum.getAttributes());
		assertEquals(list(), offsum.getContenttype());
		assertEquals(list(), offsum.getOriginalsize());
		OriginPageWritable origin = read(write(new OriginPageWritable("", false, false, list(), list(), list(), 0)),
				read(write(new OriginPageWritable("x", true, true, list("a"), list("h"), list("r"), 5)), new OriginPageWritable()));
		assertEquals("", origin.getUrl());
		assertEquals(list(), origin.getAttributes());
		assertEquals(list(), origin.getHeaders());
		assertEquals(list(), origin.getRedirects());
		assertEquals(0, origin.getFlag());

		// a record that cannot be written or read whole fails: a null url, a stream cut short
		for (Writable w : new Writable[] { new OffsumPageWritable(null, false, list(), list(), list()),
				new OriginPageWritable(null, false, false, list(), list(), list(), 0) }) {
			try {
				write(w);
				fail();
			} catch (NullPointerException e) {
			}
		}
		byte[] whole = write(new OffsumPageWritable("u", false, list("a"), list("1"), list("t")));
		try {
			// Dropping the last two bytes leaves the final field incomplete, so readFields must
			// throw EOFException.
			read(Arrays.copyOf(whole, whole.length - 2), offsum);
			fail();
		} catch (EOFException e) {
		}
		whole = write(new OriginPageWritable("u", false, false, list(), list(), list("r"), 3));
		try {
			read(Arrays.copyOf(whole, whole.length - 2), origin);
			fail();
		} catch (EOFException e) {
		}
	}
}
