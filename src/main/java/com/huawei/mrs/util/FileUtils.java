/*
 * Small helpers on a Hadoop `FileSystem`: recursive delete of a path, per-date merging from one
 * directory tree to another, reading a whole file as trimmed lines, and writing a string by create
 * or append. They hold no state but a static `Configuration` used to resolve file systems during
 * merges.
 */
package com.huawei.mrs.util;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

public class FileUtils {
	
	
	/**
	 * Separate from `Preprocess.conf`; it is only used here to resolve file systems and settings
	 * for `copyMerge`.
	 */
	public static Configuration conf = new Configuration();
	static{
		conf.set("mapreduce.output.textoutputformat.separator", ",");
	}
	/**
	 * 检查文件是否存在,如果存在就删除该路径下文件
	 * 
	 * @param filePath
	 */
	public static  void checkExistIfDelete(String filePath, FileSystem fs) throws IOException {
		// 文件是否存在
		if (fs.exists(new Path(filePath))) {
			// Recursive, so a directory and everything under it is removed.
			fs.delete(new Path(filePath), true);
		}
	}

	/**
	 * 同步将文件合并到某个位置
	 * 
	 * @param dateSet
	 *            处理的日期
	 * @param srcPath
	 *            源路径
	 * @param tarPath
	 *            目标路径
	 * @throws IOException
	 */

	public static void combineFile(Set<String> dateSet,String srcPath,String tarPath, FileSystem fs_input, FileSystem fs_output) throws IOException {
			
	
			for (String date : dateSet) {
				Path src=new Path(srcPath+"/" + date);
				Path tar=new Path(tarPath+"/" + date);
				// The target is removed before the source is checked, so a date with no source
				// directory ends up with no target file at all.
				if (fs_output.exists(tar)) {
					fs_output.delete(tar,true);
				}
				// Source part files are merged into one target file and kept, since the delete
				// flag is false; the caller removes the source tree.
				if (fs_input.exists(src)) 
				FileUtil.copyMerge(src.getFileSystem(conf),src, tar.getFileSystem(conf),tar, false, conf, null);
			}
	}

	/**
	 * 一次性读取txt文件所有内容
	 * 
	 * @param txtFilePath
	 */
	public static List<String> readFileByFullLines(String txtFilePath, FileSystem fs) throws IOException {
		FSDataInputStream fsr = null;
		BufferedReader bufferedReader = null;
		String lineTxt = null;
		List<String> ans=Lists.newArrayList();
		try {
			fsr = fs.open(new Path(txtFilePath));

			bufferedReader=new BufferedReader(new InputStreamReader(fsr));	
			while ((lineTxt = bufferedReader.readLine()) != null) {
				// Each line is trimmed, and blank lines are kept as empty strings.
				ans.add(lineTxt.trim());
			}
		} finally {
			if (bufferedReader != null) {
				try {
					// Closing the reader also closes the underlying stream it wraps.
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ans;
	}

	public static void writeFS(String fileloc, String context, boolean isReplace, FileSystem fs)
			throws IllegalArgumentException, IOException {
		FSDataOutputStream out;
		Path path = new Path(fileloc);
		// Appends when the file exists and replacing is not requested; otherwise `create` writes a
		// new file, overwriting any old one.
		if (fs.exists(path) && !isReplace) {
			out = fs.append(path);

		} else {
			out = fs.create(path);
		}
		try {
			// `getBytes` uses the platform's default charset.
			out.write(context.getBytes());
		} finally {
			out.close();
		}
	}
	
}
