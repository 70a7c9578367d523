/*
 * Each test writes access logs under base, in product, six-character and eight-character date
 * directories, through log. It then runs a UigsLogDriver set up by driver, which reads from base
 * and keeps intermediate output under work, and checks the published files, HDFS output, database
 * rows, mailed alerts or what is left under work. The database has a random name; it is created
 * once per class and dropped after. GreenMail's port is passed on as the system property
 * uigs.test.smtp.port. step is the caller's job, PvUvMapper plus ToolsMultiColReducer.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sohu.hadoop.tool.MapReduce.ToolsMultiColReducer;
import com.sohu.hadoop.tool.MapReduce.ToolsUVMapper;

/**
 * The UIGS log chain as a caller joins it: its own step counting page views and visitors per
 * type::uigs_page, handed to UigsLogDriver (or DriverBase), on log files made here, publishing to
 * local files, HDFS (the local file system) and MariaDB, with alerts to an in-process SMTP server.
 */
public class UigsLogDriverTest {
	/**
	 * The random suffix keeps the name from clashing with another database on the same server.
	 */
	static final String DB = "uigs_test_" + new Random().nextInt(1000000);
	// Connector/J 8 reads a null catalog as every database unless told otherwise.
	static final String URL = "jdbc:mysql://127.0.0.1:3306/" + DB + "?user=root&nullDatabaseMeansCurrent=true";
	static GreenMail mail;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File base, out, work;

	public static class PvUvMapper extends Mapper<LongWritable, Text, Text, Text> {
		@Override
		protected void map(LongWritable offset, Text line, Context context)
				throws IOException, InterruptedException {
			// Each line gives pv=1 under type::uigs_page, plus an empty-valued visitor key from
			// toUVString. Distinct suvs of those keys become the uv counts in the published
			// results.
			PBObject pb = UIGSTool.getPBObject(line.toString());
			String key = pb.getType() + "::" + UIGSTool.getPBMap(pb.getPingbackString()).get("uigs_page");
			context.write(new Text(key), new Text("pv=1"));
			context.write(new Text(UIGSTool.toUVString(key, pb.getSuv(), null)), new Text(""));
		}
	}

	/** Keeps the reducer count the driver chose for its step, then fails the step before any task. */
	public static class SizeProbe extends TextInputFormat {
		static int reducers;

		@Override
		public List<InputSplit> getSplits(JobContext job) throws IOException {
			// Stored statically, so the test can read it after the driver returns.
			reducers = job.getNumReduceTasks();
			// Throwing here stops the job before any task, so the large input is never read.
			throw new IOException("probed");
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// A dynamic port avoids clashing with anything already listening.
		mail = new GreenMail(ServerSetup.SMTP.dynamicPort());
		mail.start();
		System.setProperty("uigs.test.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		// Connects without a database name, since the database is created here.
		sql("jdbc:mysql://127.0.0.1:3306/?user=root", "CREATE DATABASE " + DB);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		mail.stop();
		sql(URL, "DROP DATABASE " + DB);
	}

	@Before
	public void dirs() throws IOException {
		base = tmp.newFolder("pb");
		out = tmp.newFolder("out");
		work = new File(tmp.getRoot(), "work");
	}

	static String line(String type, String page, String suv) {
		// type becomes the request file name (pv or cl), page the uigs_page, and suv the last
		// field.
		return "203.0.113.20 [01/Jan/2024:10:00:00 +0800] \"GET /" + type + ".gif?uigs_productid=music&uigs_t=1&uigs_page="
				+ page + " HTTP/1.1\" \"http://www.example/\" \"Mozilla/4.0\" YY " + suv;
	}

	File log(String product, String date, String name, String... lines) throws IOException {
		// For a ten-digit hour string, the directories still take its first six and first eight
		// characters, so hours land in their day's directory.
		File dir = new File(base, product + "/" + date.substring(0, 6) + "/" + date.substring(0, 8));
		dir.mkdirs();
		File file = new File(dir, name);
		// Append mode: logging the same name twice adds lines rather than replacing them.
		FileWriter writer = new FileWriter(file, true);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
		return file;
	}

	/** pv index: 4 views by 2 visitors, pv song: 1 by 1, cl index: 1 by 1. */
	void day1(String pv, String cl) throws IOException {
		log("music", "20240101", "access_20240101.log", line(pv, "index", "111"), line(pv, "index", "111"),
				line(pv, "index", "222"), line(pv, "index", "111"), line(pv, "song", "111"), line(cl, "index", "333"));
	}

	UigsLogDriver driver() {
		UigsLogDriver driver = new UigsLogDriver();
		driver.set("pblogHdfsBasePath", base.getPath());
		driver.setIntermediateBasePath(work.getPath() + "/");
		return driver;
	}

	static MapReduceConfigure[] step() {
		MapReduceConfigure conf = new MapReduceConfigure();
		conf.setMapperClass(PvUvMapper.class);
		conf.setReducerClass(ToolsMultiColReducer.class);
		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(Text.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		return new MapReduceConfigure[] { conf };
	}

	static DBConfigure db() {
		DBConfigure dbConf = new DBConfigure();
		dbConf.setUrl(URL);
		return dbConf;
	}

	static void sql(String url, String sql) throws Exception {
		Connection conn = DriverManager.getConnection(url);
		conn.createStatement().execute(sql);
		conn.close();
	}

	static List<String> rows(String query) throws Exception {
		Connection conn = DriverManager.getConnection(URL);
		ResultSet rs = conn.createStatement().executeQuery(query);
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append("\t").append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		conn.close();
		return rows;
	}

	static String read(Object file) throws IOException {
		return new String(Files.readAllBytes(new File(file.toString()).toPath()), "UTF-8");
	}

	String[] intermediates() {
		// Lists the intermediate directory named by today's string under work.
		return new File(work, ToolKits.getTodayString()).list();
	}

	/** The body of the one alert just mailed to each of its recipients; empties the mailbox. */
	static String alert(String recipients) throws Exception {
		// The recipients' joined form is split at ", " to count them; one copy arrives per
		// recipient, and only the first is inspected.
		int count = recipients.split(", ").length;
		assertTrue(mail.waitForIncomingEmail(5000, count));
		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(count, messages.length);
		// Every alert carries this same fixed subject, and the To header lists all recipients.
		assertEquals("【DriverBase】 执行失败", messages[0].getSubject());
		assertEquals(recipients, InternetAddress.toString(messages[0].getRecipients(Message.RecipientType.TO)));
		String body = (String) messages[0].getContent();
		// Purged, so the next call counts only new mail.
		mail.purgeEmailFromAllMailboxes();
		return body;
	}

	@Test
	public void publishesADayToLocalFilesHdfsAndTheDatabase() throws Exception {
		day1("pv", "cl");
		// other.log's name lacks the date, so the day's lookup skips it, and page other appears in
		// no output.
		log("music", "20240101", "other.log", line("pv", "other", "999"));
		sql(URL, "CREATE TABLE pv (id int auto_increment primary key, title varchar(2000), day datetime,"
				+ " pv bigint default 0, uv bigint default 0)");
		// The same-day row (9, 9) is expected to be replaced because clearOfDate is set; the
		// earlier day's row stays.
		sql(URL, "INSERT INTO pv (title, day, pv, uv) VALUES ('index', '2024-01-01', 9, 9), ('index', '2023-12-31', 7, 7)");
		UigsLogDriver driver = driver();
		Path hdfs = new Path(tmp.getRoot() + "/hdfs");
		driver.setHdfsOutputPath(hdfs);
		DBConfigure dbConf = db();
		dbConf.setClearOfDate(true);
		dbConf.setDateType(DBConfigure.DateType.datetime);
		dbConf.setDateColName("day");
		driver.setDbConf(dbConf);
		// the top step with its defaults: 100 titles per table by pv, here smallest first
		driver.setOnlyTop(true);
		driver.setLimitedAsc(false);
		// Arguments: date, product, the caller's steps, job name and local output directory.
		driver.driver("20240101", "music", step(), "pvuv", out.getPath());

		assertEquals("title\tpv\tuv\tdate\nsong\t1\t1\t20240101\nindex\t4\t2\t20240101\n",
				read(new File(out, "pv.20240101")));
		assertEquals("title\tpv\tuv\tdate\nindex\t1\t1\t20240101\n", read(new File(out, "cl.20240101")));
		// One file per type, named type.date.
		assertEquals(2, out.list().length);
		List<String> lines = Arrays.asList(read(hdfs + "/part-r-00000").split("\n"));
		Collections.sort(lines);
		// Sorted, because the part file's line order is not fixed.
		assertEquals(Arrays.asList("cl::index\tpv=1&uv=1", "pv::index\tpv=4&uv=2", "pv::song\tpv=1&uv=1"), lines);
		assertEquals(Arrays.asList("index\t2023-12-31 00:00:00\t7\t7", "index\t2024-01-01 00:00:00\t4\t2",
				"song\t2024-01-01 00:00:00\t1\t1"), rows("select title, day, pv, uv from pv order by day, title"));
		assertEquals(Arrays.asList("index\t2024-01-01 00:00:00\t1\t1"), rows("select title, day, pv, uv from cl"));
		// The table created for cl has its date column as datetime, as setDateType asked.
		assertEquals(Arrays.asList("datetime"), rows("select data_type from information_schema.columns"
				+ " where table_schema = database() and table_name = 'cl' and column_name = 'day'"));
		// Nothing under work is kept once the run succeeds without keepIntermediateFiles.
		assertEquals(0, intermediates().length);
	}

	@Test
	public void keepsTheTopTitlesOfTwoDaysByTheChosenColumn() throws Exception {
		day1("pv", "cl");
		log("music", "20240102", "access_20240102.log", line("pv", "index", "111"), line("pv", "song", "555"),
				line("pv", "song", "666"), line("pv", "song", "777"), line("pv", "news", "888"));
		UigsLogDriver driver = driver();
		driver.set("uigs.top.num", "2");
		driver.set("uigs.top.colume", "uv");
		driver.setOnlyTop(true);
		driver.setUseVagueMatch(true);
		driver.setKeepIntermediateFiles(true);
		driver.setHdfsOutputPath(new Path(tmp.getRoot() + "/hdfs"));
		// Both days add up under the first day's date. song has pv 1+3=4 and uv 4 (111, 555, 666,
		// 777). index has pv 4+1=5 and uv 2, because 111 repeats. news, with uv 1, is the third
		// title and is cut.
		driver.multiDaysDriver(new String[] { "20240101", "20240102" }, "music", step(), "top", out.getPath());

		// by pv, index (5) would come before song (4); news (1) is left out
		assertEquals("title\tpv\tuv\tdate\nsong\t4\t4\t20240101\nindex\t5\t2\t20240101\n",
				read(new File(out, "pv.20240101")));
		assertEquals("title\tpv\tuv\tdate\nindex\t1\t1\t20240101\n", read(new File(out, "cl.20240101")));
		// the caller's and the UV step's outputs are kept; the top step's became hdfsOutputPath
		assertEquals(2, intermediates().length);
	}

	@Test
	public void simpledriverPublishesOneMappersLinesToTheDatabase() throws Exception {
		File counted = tmp.newFile("counted.txt");
		// Lines already in the counted form.
		Files.write(counted.toPath(), "sd::a\tpv=3&uv=1\nsd::b\tpv=1\n".getBytes("UTF-8"));
		DriverBase driver = new DriverBase();
		driver.set("mapred.mapoutput.key.class", Text.class.getName());
		driver.setIntermediateBasePath(work.getPath() + "/");
		driver.setOutputFormatter(new UigsLogOutputFormatter(driver.getConf(), "20240101"));
		driver.setLocalOutputPath(out.getPath());
		driver.setHdfsOutputPath(new Path(tmp.getRoot() + "/hdfs"));
		// ToolsUVMapper passes these lines unchanged, and the formatter publishes them to table
		// sd, named after the type. b has no uv and is stored as 0.
		driver.simpledriver(new String[] { counted.getPath() }, ToolsUVMapper.class, "simple", db());

		assertEquals(Arrays.asList("a\t20240101\t3\t1", "b\t20240101\t1\t0"),
				rows("select title, date, pv, uv from sd order by title"));
	}

	@Test
	public void mailsTheAlertRecipientsAndRunsNoFurtherStep() throws Exception {
		day1("pv", "cl");
		String to = "ops@mail.example, dev@mail.example";
		UigsLogDriver driver = driver();
		// Given separated by ';'; the To header shows them joined by ", ".
		driver.setAlertMailTo("ops@mail.example;dev@mail.example");
		File hdfs = new File(tmp.getRoot(), "hdfs");
		driver.setHdfsOutputPath(new Path(hdfs.getPath()));
		// A relative local path is rejected before any step, and the alert body starts with the
		// exception text.
		driver.driver("20240101", "music", step(), "alert", "relative/out");
		assertTrue(alert(to).startsWith("java.io.IOException: 输出路径请指定绝对路径！"));
		hdfs.mkdir();
		// Now the HDFS output directory already exists, so the run is rejected, and the body names
		// the job.
		driver.driver("20240101", "music", step(), "alert", out.getPath());
		String body = alert(to);
		assertTrue(body.contains("已经存在！请先删除") && body.contains("jobName:alert"));
		// work was never created, so both checks ran before any step.
		assertFalse(work.exists());

		hdfs.delete();
		MapReduceConfigure[] failing = step();
		// the map's Text keys are not the LongWritable keys expected by default
		failing[0].setMapOutputKeyClass(null);
		failing[0].setOutputKeyClass(null);
		driver.driver("20240101", "music", failing, "alert", out.getPath());
		assertTrue(alert(to).startsWith("job failed unexpectly!"));
		// The failed job leaves one entry under today's intermediate directory, and no HDFS output
		// is made.
		assertEquals(1, intermediates().length);
		assertFalse(hdfs.exists());

		RandomAccessFile big = new RandomAccessFile(log("music", "20240104", "big_20240104.log"), "rw");
		big.setLength((1L << 30) + 1); // sparse: a GiB and a byte
		big.close();
		failing = step();
		failing[0].setInputFormatClass(SizeProbe.class);
		driver.driver("20240104", "music", failing, "alert", out.getPath());
		// For input just over one GiB the driver chose two reducers.
		assertEquals(2, SizeProbe.reducers);
		assertTrue(alert(to).startsWith("java.io.IOException: probed"));
		// The count stays at one after this failure.
		assertEquals(1, intermediates().length);

		// This date has no log files, so the run fails with a null input path.
		driver.driver("20240103", "music", step(), "alert", out.getPath());
		assertTrue(alert(to).startsWith("inputPath is null."));
		// None of the failed runs published a file.
		assertEquals(0, out.list().length);
	}

	@Test
	public void rejectsEachBadSettingBeforeAnyStep() throws Exception {
		day1("pv", "cl");
		UigsLogDriver driver = driver();
		// No setAlertMailTo here, so the alerts go to this default recipient.
		String to = "dev-team@mail.example";
		// the database mode checks the local path, and the local path (if usable) the HDFS path
		driver.setHdfsOutputPath(new Path(out.getPath()));
		// The cast selects the overload taking a DBConfigure, the database mode.
		driver.driver("20240101", "music", step(), "check", (DBConfigure) null);
		assertTrue(alert(to).contains("输出到本地路径localOutputPath为null！"));
		// Each run below fixes the previous complaint and meets the next: a missing directory, a
		// plain file where a directory must be, no HDFS path, then no DBConfigure.
		driver.setLocalOutputPath(tmp.getRoot() + "/missing");
		driver.driver("20240101", "music", step(), "check", (DBConfigure) null);
		assertTrue(alert(to).contains("不存在！请先创建该目录"));
		driver.setLocalOutputPath(tmp.newFile("file").getPath());
		driver.setHdfsOutputPath(null);
		driver.driver("20240101", "music", step(), "check", (DBConfigure) null);
		assertTrue(alert(to).contains("输出到hdfs路径hdfsOutputPath为null！"));
		driver.setHdfsOutputPath(new Path(tmp.getRoot() + "/hdfs"));
		driver.driver("20240101", "music", step(), "check", (DBConfigure) null);
		assertTrue(alert(to).contains("的本地 文件！请先删除该文件，并创建同名目录"));
		driver.setLocalOutputPath(out.getPath());
		driver.driver("20240101", "music", step(), "check", (DBConfigure) null);
		assertTrue(alert(to).contains("输出到数据库配置dbConf为null！"));
		// A MapReduceConfigure with no mapper is rejected.
		driver.driver("20240101", "music", new MapReduceConfigure[] { new MapReduceConfigure() }, "check", db());
		assertTrue(alert(to).contains("mapreduceConfs[0] is null or with no Mapper."));

		DriverBase plain = new DriverBase();
		plain.setIntermediateBasePath(work.getPath() + "/");
		String[] input = { base.getPath() };
		// A DriverBase with no output location at all is rejected.
		plain.driver(input, step(), "check");
		assertTrue(alert(to).contains("需要通过setResultOutputLocation()指定输出位置！"));
		plain.setLocalOutputPath(out.getPath());
		plain.setHdfsOutputPath(new Path(tmp.getRoot() + "/hdfs"));
		// simpledriver also needs an output formatter.
		plain.simpledriver(input, ToolsUVMapper.class, "check", db());
		assertTrue(alert(to).contains("输出结果格式化类outputFormatter为null！"));
		// All of these were rejected before work was created.
		assertFalse(work.exists());
	}

	@Test
	public void findsTheDaysFilesByDateAndVagueName() throws Exception {
		log("music", "2024010110", "a_2024010110.log");
		log("music", "2024010111", "a_2024010111.log");
		log("music", "20240101", "b.log");
		UigsLogDriver driver = driver();
		// Both hour files in the day directory match; b.log lacks the date in its name.
		assertEquals(2, driver.getDataPaths("20240101", "music").size());
		List<String> hour = driver.getDataPaths("2024010110", "music");
		assertEquals(1, hour.size());
		assertTrue(hour.get(0).endsWith("/music/202401/20240101/a_2024010110.log"));
		// The base path comes back with a trailing slash.
		assertEquals(base.getPath() + "/", driver.getBaseHdfsPath());
		// A nine-digit string, a dashed date and a day without files all find nothing.
		for (String date : new String[] { "202401011", "2024-01-01", "20240102" }) {
			assertTrue(date, driver.getDataPaths(date, "music").isEmpty());
		}

		File dir = tmp.newFolder("vague");
		for (String name : new String[] { "log1", "mylog", "other" }) {
			new File(dir, name).createNewFile();
		}
		List<String> names = new ArrayList<String>();
		// The last path component is matched as a substring: log1 and mylog contain "log", and
		// other does not.
		for (Path path : driver.vagueMatch(new Path[] { new Path(dir + "/log") })) {
			names.add(path.getName());
		}
		Collections.sort(names);
		assertEquals(Arrays.asList("log1", "mylog"), names);
	}

	@Test
	public void aResultFileThatCannotBeReadFailsThePublishing() throws Exception {
		File result = tmp.newFolder("result"), part = new File(result, "part-r-00000");
		// written through the local file system, which keeps a checksum beside it
		FSDataOutputStream stream = FileSystem.getLocal(new Configuration()).create(new Path(part.getPath()));
		stream.write("pv::index\tpv=4&uv=2\n".getBytes());
		stream.close();
		// the file changes behind its checksum, so reading it fails
		Files.write(part.toPath(), "pv::index\tpv=5&uv=2\n".getBytes());
		try {
			// writeToLocal fails with an IOException and leaves no pv file.
			new UigsLogOutputFormatter(new Configuration(), "20240101").writeToLocal(new Path(result.getPath()), out.getPath());
			fail();
		} catch (IOException e) {
		}
		assertFalse(new File(out, "pv.20240101").exists());
	}

	@Test
	public void writesSortedColumnsWithTheirDefaultsToFileAndTable() throws Exception {
		DataOutputTable table = new DataOutputTable("layout", "20240101");
		for (String colume : new String[] { "uv", "click", "pv" }) {
			// Columns are added unsorted; the output sorts them.
			table.addColume(colume);
		}
		DBConfigure dbConf = db();
		dbConf.setDateColName("day");
		table.createTableInDB(dbConf);
		table.createFileWriter(out);
		Map<String, Long> value = new HashMap<String, Long>();
		value.put("pv", 3L);
		table.write("a", value);
		table.cleanUp();

		// The file sorts columns by name and puts the date column, named by dateColName, last. A
		// missing value prints as "null" in the file but is stored as 0 in the table.
		assertEquals("title\tclick\tpv\tuv\tday\na\tnull\t3\tnull\t20240101\n", read(new File(out, "layout.20240101")));
		assertEquals(Arrays.asList("a\t20240101\t0\t3\t0"), rows("select title, day, click, pv, uv from layout"));
		// With no DateType set, the date column is varchar(200); each count column is bigint(40).
		assertEquals(Arrays.asList("id\tint(11)", "title\tvarchar(2000)", "day\tvarchar(200)", "click\tbigint(40)",
				"pv\tbigint(40)", "uv\tbigint(40)"), rows("select column_name, column_type from information_schema.columns"
				+ " where table_schema = database() and table_name = 'layout' order by ordinal_position"));
	}
}
