/*
 * Declares the two targets that format and write a finished job output: a local path and a
 * database.
 */
package com.sohu.hadoop.tool;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * 结果输出类接口
 * 定义了格式化后的结果的两个输出目标：
 * 1、输出到本地路径
 * 2、输出到数据库
 */
public interface OutputFormatterInterface {

	void writeToDB(Path inputPath, DBConfigure dbConf) throws IOException;
	void writeToLocal(Path inputPath, String localPath) throws IOException;
}
