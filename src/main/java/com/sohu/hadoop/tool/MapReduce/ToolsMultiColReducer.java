package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

import com.sohu.hadoop.tool.HadoopTools;

/**
 * Sums every column over all "col=val&col=val" values of a key and writes one value in the same
 * form, e.g. "pv=2&uv=1" and "pv=3" give "pv=5&uv=1". Input and output have the same form, so it
 * also serves as the combiner. Segments that are not col=number are dropped, so a key whose
 * values hold none (e.g. a UV key of the previous step) is written with an empty value.
 */
public class ToolsMultiColReducer extends Reducer<Text, Text, Text, Text> {
	private Text outValue = new Text();

	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		// 按列名排序输出
		Map<String, Long> sums = new TreeMap<String, Long>();
		for (Text value : values) {
			Map<String, Long> hm = HadoopTools.valFormatToHm(value.toString(), 1);
			for (Map.Entry<String, Long> entry : hm.entrySet()) {
				Long sum = sums.get(entry.getKey());
				sums.put(entry.getKey(), sum == null ? entry.getValue() : sum + entry.getValue());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Long> entry : sums.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		outValue.set(sb.toString());
		context.write(key, outValue);
	}
}
