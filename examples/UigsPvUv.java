import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

import com.sohu.hadoop.tool.DBConfigure;
import com.sohu.hadoop.tool.MapReduceConfigure;
import com.sohu.hadoop.tool.PBObject;
import com.sohu.hadoop.tool.UIGSTool;
import com.sohu.hadoop.tool.UigsLogDriver;
import com.sohu.hadoop.tool.MapReduce.ToolsMultiColReducer;

/**
 * The caller's part of the UIGS log chain: page views and visitors per pingback type (table) and
 * uigs_page (title) of a product's pb logs, for one day or several (comma-separated).
 *
 * bin/run examples/UigsPvUv.java pbBasePath product date[,date...] localOutDir hdfsOutDir [jdbcUrl]
 *
 * Writes one table.date file per table under localOutDir, moves the result to hdfsOutDir (which must
 * not exist) and, with a JDBC url, also writes it to that database, replacing the day's rows, e.g.
 * jdbc:mysql://127.0.0.1:3306/uigs_test?user=root&nullDatabaseMeansCurrent=true (without that
 * setting Connector/J 8 takes a table of the same name in any database for an existing one).
 */
public class UigsPvUv {

	public static class PvUvMapper extends Mapper<LongWritable, Text, Text, Text> {
		private Text outKey = new Text();
		private Text one = new Text("pv=1");
		private Text empty = new Text("");

		@Override
		protected void map(LongWritable offset, Text line, Context context)
				throws IOException, InterruptedException {
			PBObject pb = UIGSTool.getPBObject(line.toString());
			Object page = UIGSTool.getPBMap(pb.getPingbackString()).get("uigs_page");
			if (pb.getType() == null || page == null || pb.getSuv() == null) {
				return;
			}
			String key = pb.getType() + "::" + page;
			outKey.set(key);
			context.write(outKey, one);
			outKey.set(UIGSTool.toUVString(key, pb.getSuv(), "uv"));
			context.write(outKey, empty);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: UigsPvUv pbBasePath product date[,date...] localOutDir hdfsOutDir [jdbcUrl]");
			System.exit(1);
		}
		// Run from source, this class lives in the launcher's in-memory class loader: Hadoop's
		// local job runner finds the mapper through the context class loader.
		Thread.currentThread().setContextClassLoader(UigsPvUv.class.getClassLoader());
		MapReduceConfigure step = new MapReduceConfigure();
		step.setMapperClass(PvUvMapper.class);
		step.setReducerClass(ToolsMultiColReducer.class);
		step.setMapOutputKeyClass(Text.class);
		step.setMapOutputValueClass(Text.class);
		step.setOutputKeyClass(Text.class);
		step.setOutputValueClass(Text.class);

		UigsLogDriver driver = new UigsLogDriver();
		driver.set("pblogHdfsBasePath", args[0]);
		driver.setIntermediateBasePath(System.getProperty("java.io.tmpdir") + "/uigs-temp/");
		driver.setHdfsOutputPath(new Path(args[4]));
		if (args.length > 5) {
			DBConfigure dbConf = new DBConfigure();
			dbConf.setUrl(args[5]);
			dbConf.setClearOfDate(true);
			driver.setDbConf(dbConf);
		}
		driver.multiDaysDriver(args[2].split(","), args[1], new MapReduceConfigure[] { step },
				"UigsPvUv " + args[1], args[3]);
	}
}
