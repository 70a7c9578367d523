/*
 * Fetches one HBase row by key and prints each returned cell as family:qualifier, two tabs, then
 * the value decoded as text. run parses the table, the key and the -f, -c and -o options into
 * fields, builds a Get limited to the requested families or columns, and hands each cell to
 * dataOutput, which writes to standard output or to the file opened for -o.
 */
package com.evrovan.tool;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HBaseTableUtil extends Configured implements Tool {

	private String tableName, key;
	private ArrayList<String> families = new ArrayList<String>();
	private ArrayList<String> qualifiers = new ArrayList<String>();
	private String codec;
	private String outputFile;
	private PrintWriter pw;

	/**
	 * Decodes with the platform default charset unless -c named one, in which case an unknown name
	 * throws UnsupportedEncodingException. pw is opened only when outputFile is set, so both null
	 * checks must agree.
	 */
	private void dataOutput(String lable, byte[] contents) throws Exception {
		String contentString = null;
		if (codec == null) {
			contentString = new String(contents);
		} else {
			contentString = new String(contents, codec);
		}
		contentString = lable + "\t\t" + contentString;
		if (outputFile == null) {
			System.out.println(contentString);
		} else {
			pw.println(contentString);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out
					.println("Argument: tablename key [-f family:qualifier ...] [-c codec] [-o outputfile]");
			return -1;
		}
		int exitCode = 0;
		tableName = args[0];
		key = args[1];

		// options come as flag/value pairs
		for (int i = 2; i < args.length;) {
			if ("-f".equals(args[i])) {
				// info:name gives family info and qualifier name; a bare info stores the literal
				// "null", meaning the whole family. Text after a second colon is dropped.
				String[] fQValues = args[i + 1].split(":");
				families.add(fQValues[0]);
				if (fQValues.length > 1) {
					qualifiers.add(fQValues[1]);
				} else {
					qualifiers.add("null");
				}

			} else if ("-c".equals(args[i])) {
				codec = args[i + 1].toUpperCase();
			} else if ("-o".equals(args[i])) {
				outputFile = args[i + 1];
			}
			i = i + 2;
		}

		HTable hTable = new HTable(tableName);
		Get get = new Get(Bytes.toBytesBinary(key));
		int familyIndex = 0;
		// families and qualifiers are filled in step, so familyIndex pairs them. With no -f, the
		// Get returns the whole row.
		for (String family : families) {
			String qualifierName = qualifiers.get(familyIndex);

			if (!"null".equals(qualifierName)) {
				get.addColumn(Bytes.toBytes(family),
						Bytes.toBytes(qualifierName));

			} else {
				get.addFamily(Bytes.toBytes(family));
			}
			familyIndex++;
		}

		Result result = hTable.get(get);
		hTable.close();

		// The file is created only after the read succeeds, so a failed lookup leaves no output
		// file.
		if (outputFile != null) {
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					outputFile)));
		}
		for (KeyValue keyValue : result.raw()) {
			String family = Bytes.toString(keyValue.getFamily());
			String qualifier = Bytes.toString(keyValue.getQualifier());
			dataOutput(family + ":" + qualifier, keyValue.getValue());
		}
		if (outputFile != null) {
			pw.flush();
			pw.close();
		}

		return exitCode;

	}

	public static void main(String[] args) throws Exception {
		int result = ToolRunner.run(new HBaseTableUtil(), args);
		System.exit(result);
	}
}
