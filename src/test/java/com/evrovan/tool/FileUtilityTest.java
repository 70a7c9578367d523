/*
 * Tests a command-line copy tool that copies files or directory trees to a destination, reports
 * through its exit code how the copy went, and clears timestamp-named directories from the
 * directory its driver.xml names as rsync_tmp_dir. setUp makes that directory and a conf directory
 * holding a driver.xml that points at it. run puts conf first on the child JVM's class path, so
 * the tool finds that driver.xml before any other copy. The write and read helpers resolve paths
 * against the temporary folder root.
 */
package com.evrovan.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File conf, putDir;

	@Before
	public void setUp() throws IOException {
		putDir = tmp.newFolder("put_dir");
		conf = tmp.newFolder("conf");
		write("conf/driver.xml", "<configuration><property><name>rsync_tmp_dir</name><value>" + putDir
				+ "/</value></property></configuration>");
	}

	// main calls System.exit: it runs in a child JVM whose driver.xml points rsync_tmp_dir at putDir
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				conf + File.pathSeparator + System.getProperty("java.class.path"), FileUtility.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// waitFor returns the child's exit status, which is what every run assertion compares.
		// Output from all runs is appended to one out.log, so it never reaches the test console.
		return new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(tmp.getRoot(), "out.log"))).start().waitFor();
	}

	private String write(String path, String text) throws IOException {
		File f = new File(tmp.getRoot(), path);
		// Creates any missing parent directories, so nested paths such as src/tree/sub/y.txt need
		// one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		// Returns an absolute path, because the temporary root is absolute; the tool gets it as a
		// command-line argument.
		return f.getPath();
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
	}

	@Test
	public void copiesATreeAndSeveralSourcesAndRemovesObsoleteTempDirs() throws Exception {
		String a = write("src/a.txt", "a\n"), b = write("src/b.txt", "bb\n");
		write("src/tree/x.txt", "x\n");
		write("src/tree/sub/y.txt", "y\n");
		String tree = new File(tmp.getRoot(), "src/tree").getPath(), dst = tmp.getRoot() + "/dst";
		// old has a name in the temp-directory pattern but an old time in it, recent is named with
		// the current time, and other does not match the pattern at all.
		File old = new File(putDir, "20200101-000000-000"), recent = new File(putDir, FileUtility.getCurTime()),
				other = new File(putDir, "keep");
		assertTrue(old.mkdir() && recent.mkdir() && other.mkdir());
		old.setLastModified(1577836800000L);
		// other gets the same old modification time as old, so the final listing shows that the
		// name, not the age alone, decides what is removed.
		other.setLastModified(1577836800000L);

		// one directory: its contents land in dst itself
		assertEquals(0, run(tree, tmp.getRoot() + "/one"));
		assertEquals("x\n", read("one/x.txt"));
		assertEquals("y\n", read("one/sub/y.txt"));
		// several sources: each keeps its name under dst; the last file checked (b, new) gives 2
		assertEquals(2, run(tree, a, b, dst));
		assertEquals("x\n", read("dst/tree/x.txt"));
		assertEquals("y\n", read("dst/tree/sub/y.txt"));
		assertEquals("a\n", read("dst/a.txt"));
		assertEquals("bb\n", read("dst/b.txt"));
		// a directory with an entry that cannot be copied fails, though its other files arrive
		write("bad/ok.txt", "ok\n");
		Files.createSymbolicLink(new File(tmp.getRoot(), "bad/dangling").toPath(), new File(tmp.getRoot(), "nowhere").toPath());
		assertEquals(9, run(tmp.getRoot() + "/bad", tmp.getRoot() + "/badout"));
		assertEquals("ok\n", read("badout/ok.txt"));
		// The cleanup happened during the runs above; the listing is checked only once, at the
		// end.
		String[] left = putDir.list();
		Arrays.sort(left);
		// Sorted first, because File.list gives no order; the digit-led name of recent sorts
		// before "keep".
		assertEquals(Arrays.asList(recent.getName(), "keep"), Arrays.asList(left));
	}

	@Test
	public void checkingCodesAreTheExitCodesOfASingleFile() throws Exception {
		String a = write("src/a.txt", "a\n"), dst = tmp.newFolder("dst").getPath();
		File out = new File(dst, "a.txt");
		// 2 means the destination file did not exist before the copy.
		assertEquals(2, run(a, dst));
		assertEquals("a\n", read("dst/a.txt"));
		write("src/a.txt", "a2\n");
		// 3 means it existed but differed: "a2\n" is one byte longer than "a\n".
		assertEquals(3, run(a, dst));
		assertEquals("a2\n", read("dst/a.txt"));
		// same length and time is "already there": the copy is skipped
		long copied = out.lastModified();
		assertEquals(1, run(a, dst));
		assertEquals(copied, out.lastModified());
		// -force copies even an unchanged file and gives 0.
		assertEquals(0, run("-force", a, dst));
		assertEquals("a2\n", read("dst/a.txt"));
		// A source that does not exist gives 9, the same code as a failed directory entry.
		assertEquals(9, run(tmp.getRoot() + "/src/missing", dst));
	}

	@Test
	public void tempDirNamesAndObsoleteDates() throws Exception {
		// The accepted shape is eight digits, a dash, six digits, a dash and three digits;
		// getCurTime produces names of that shape.
		assertTrue(FileUtility.isTempFile(FileUtility.getCurTime()));
		assertTrue(FileUtility.isTempFile("20200101-000000-000"));
		// One digit too few or one too many in the last group is rejected.
		assertFalse(FileUtility.isTempFile("20200101-000000-00"));
		assertFalse(FileUtility.isTempFile("20200101-000000-0000"));
		// The same characters with the first dash one place early are rejected, and so is a letter
		// in place of a digit.
		assertFalse(FileUtility.isTempFile("2020010-1000000-000"));
		assertFalse(FileUtility.isTempFile("20200101-00000a-000"));
		// rsync_delay_days 2: more than two days apart
		assertFalse(FileUtility.Obsolete("2020-01-01", "2020-01-03"));
		assertTrue(FileUtility.Obsolete("2020-01-01", "2020-01-04"));
	}
}
