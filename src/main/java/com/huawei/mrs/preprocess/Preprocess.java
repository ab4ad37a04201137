/*
 * Picks the input files whose modification date falls within a start and end date and runs a
 * MapReduce job over them to count records per day. The resulting dates fill `dateSet`, and a port
 * mapping file fills `portSet` and `portNameSet`. A second job then splits the selected files,
 * plus any earlier per-date files for the same dates, into per-date outputs, which are merged back
 * into `progressPath/datefile`. State is shared through static fields: `conf`, the three file
 * systems set in `main`, and the sets filled by `calDay`. `calDay` must therefore finish before
 * `FileToDate` runs.
 */
package com.huawei.mrs.preprocess;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.huawei.mrs.util.FileUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.CombineTextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class Preprocess {
	/**
	 * Dates are formatted as "yyyy-MM-dd" and compared as strings in `isDateBetween`, so the start
	 * and end arguments must use this zero-padded form, for example 2019-03-05.
	 */
	public final static DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 150 * 1024 * 1024 = 157286400 bytes is the largest combined split for both jobs, so many
	 * small files share one mapper.
	 */
	public final static int splitSize = 150 * 1024 * 1024;

	/**
	 * `Job.getInstance` copies this configuration, so a key only reaches a job if it is set before
	 * that job is created; "processdate", "portSet" and "portNameSet" are set after the day job
	 * exists and reach only the FileToDate job.
	 */
	public static Configuration conf = new Configuration();
	/**
	 * Filled by `calDay` from the first column of the days file; a HashSet drops duplicate dates
	 * and keeps no order.
	 */
	public static Set<String> dateSet = Sets.newHashSet();
	/**
	 * Kept parallel with `portNameSet`: index i of both lists comes from the same line of the port
	 * file.
	 */
	public static List<String> portSet = Lists.newArrayList();
	public static List<String> portNameSet = Lists.newArrayList();
	public static FileSystem fs_input,fs_output,fs_portfile;
	
	public static void main(String[] args) throws IOException,IllegalArgumentException, ClassNotFoundException, ParseException, InterruptedException {

		// Makes the day job write "date,count" lines, which `calDay` cuts at the first comma.
		conf.set("mapreduce.output.textoutputformat.separator", ",");
		// Generic Hadoop options such as -D are applied to `conf` and removed, so exactly six
		// positional arguments must remain.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length == 6) {
			PreprocessParam preprocessParam = new PreprocessParam(otherArgs[0], otherArgs[1], otherArgs[2], otherArgs[3], otherArgs[4],otherArgs[5]);
			System.out.println("processStartDate: " + preprocessParam.getProcessStartDate());
			System.out.println("processEndDate: " + preprocessParam.getProcessEndDate());
			conf.set("processFileDataCount", preprocessParam.getProcessFileDataCount());
			
			// Each path resolves its own file system, so input, progress and port file may live on
			// different clusters or schemes.
			fs_input=(new Path(preprocessParam.getInputPath())).getFileSystem(conf);
			fs_output=(new Path(preprocessParam.getProgressPath())).getFileSystem(conf);
			fs_portfile=(new Path(preprocessParam.getLongFileName())).getFileSystem(conf);
			//第一次计算,取出需要处理的文件列表的文件的日期,并计算dateSet和portSet
			calculateFileToDate(preprocessParam);

			String dayoutputtmpPath= preprocessParam.getProgressPath() + "/tmpdays";
			// Removes the day job's temporary directory if it is still present.
			FileUtils.checkExistIfDelete(dayoutputtmpPath, fs_output);

		} else {
			System.out.println("Please input the correct parameters,E.g: com.huawei.mrs.preprocess.Preprocess <input dir> <output dir> <start date> <end date> <data count> <port map file>");
		}
	}

	/**
	 * 将每个日期文件的数据切割到每天的日期文件 最后对需要处理的文件列表的进行计算 计算出需要处理的天的列表dateSet
	 * 
	 * @param preprocessParam
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws ParseException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	private static void calculateFileToDate(PreprocessParam preprocessParam) throws IllegalArgumentException, IOException, ParseException, ClassNotFoundException, InterruptedException {
		// Starts with the in-range input paths and later also receives existing per-date files, so
		// the split job reads both.
		List<String> files = Lists.newArrayList();
		//取出需要处理的文件列表
		FileStatus[] filesStatus = fs_input.listStatus(new Path(preprocessParam.getInputPath()));
		Arrays.stream(filesStatus).forEach(file -> System.out.println("fileStatus: " + ToStringBuilder.reflectionToString(file)));
		// The modification time is formatted in the JVM's default time zone and both ends are
		// inclusive, for example a file modified 2019-03-05 23:00 passes for start 2019-03-01 and
		// end 2019-03-05.
		Arrays.stream(filesStatus)
		            .filter(file -> isDateBetween(df.format(new Date(file.getModificationTime())), preprocessParam.getProcessStartDate(), preprocessParam.getProcessEndDate())).forEach( file -> { 
		            			System.out.println("fileDate: " + df.format(new Date(file.getModificationTime())));
								String path = file.getPath().toString();
								System.out.println(path);
								files.add(path);
							});

		//将files转换成输入格式类型
		Path[] paths = files.stream().map(file -> new Path(file)).toArray(size -> new Path[size]);
		// With nothing in range no job runs and `dateSet` stays empty.
		if(paths.length==0){
			System.out.println("There is no file to process! exit!");
			return;
		}
		//计算每天的数据
		calDay(preprocessParam.getProgressPath(), preprocessParam.getLongFileName(), paths);
		
		//收集前一天计算的日期文件
		String dateFile=preprocessParam.getProgressPath()+"/datefile";
		// Only dates seen in this run are looked up, and only existing files are added, so earlier
		// data for such a date is re-split together with the new data.
		for (String date : dateSet) {
			if (fs_output.exists(new Path(dateFile+"/"+ date))) {
				files.add(dateFile+"/"+ date);
			}
		}

		//将需要处理的文件列表按日期拆分
		String dateFileTmp=preprocessParam.getProgressPath()+"/datefiletmp";
		// The list now holds the new input paths followed by the existing date files.
		FileToDate(files.stream().map(file -> new Path(file)).toArray(size -> new Path[size]), dateFileTmp);

		//合并前一天和当天的日期文件
		FileUtils.combineFile(dateSet,dateFileTmp,dateFile, fs_output, fs_output);
		// Runs after the merge, since `combineFile` reads from this directory.
		FileUtils.checkExistIfDelete(dateFileTmp, fs_output);

	}

	/**
	 * 计算每天的数据,得到dateSet,并读取端口文件
	 * input:inputPath
	 * output:progressPath+"/days"
	 * 
	 * @param progressPath
	 * @param longFileName
	 * @param inputPath
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	private static void calDay(String progressPath,String longFileName, Path[] inputPath) throws IOException, ClassNotFoundException, InterruptedException {

		// The job writes part files here; they are then merged into the single file at `/days`.
		String dayoutputtmpString = progressPath + "/tmpdays";
		String dayoutputString = progressPath + "/days";

		Path dayoutputtmpPath = new Path(dayoutputtmpString);
		Path dayoutputPath = new Path(dayoutputString);

		// Both are cleared first because `FileOutputFormat` refuses to run when its output
		// directory already exists.
		FileUtils.checkExistIfDelete(dayoutputtmpString, fs_output);
		FileUtils.checkExistIfDelete(dayoutputString, fs_output);
		Job jobDay = Job.getInstance(conf, "Collect Day Info");
		jobDay.setJarByClass(DayCollector.class);
		jobDay.setMapperClass(DayCollector.DayCollectorMapper.class);
		jobDay.setReducerClass(DayCollector.DayCollectorReducer.class);
		jobDay.setMapOutputKeyClass(Text.class);
		jobDay.setMapOutputValueClass(IntWritable.class);
		jobDay.setOutputKeyClass(Text.class);
		jobDay.setOutputValueClass(IntWritable.class);
		jobDay.setInputFormatClass(CombineTextInputFormat.class);
		CombineTextInputFormat.setMaxInputSplitSize(jobDay, splitSize);
		jobDay.setOutputFormatClass(TextOutputFormat.class);
		CombineTextInputFormat.setInputPaths(jobDay, inputPath);
		CombineTextInputFormat.setInputDirRecursive(jobDay, true);
		FileOutputFormat.setOutputPath(jobDay, dayoutputtmpPath);
		// On failure the exception stops the run before `dateSet` or the port lists are filled.
		if (!jobDay.waitForCompletion(true))
			throw new IOException("Collect Day Info failed");
		// Concatenates every part file into one days file and deletes the source directory, since
		// the flag is true.
		FileUtil.copyMerge(dayoutputtmpPath.getFileSystem(conf), dayoutputtmpPath, dayoutputPath.getFileSystem(conf), dayoutputPath, true, conf, null);
		fs_output.delete(dayoutputtmpPath, true);
		List<String> lines=FileUtils.readFileByFullLines(progressPath + "/days",fs_output);
		// A line without a comma makes indexOf return -1, and substring then throws.
		lines.stream().forEach(line->dateSet.add(line.substring(0, line.indexOf(","))));
		System.out.println("dateSet:" + dateSet.toString());

		List<String> processDate = Lists.newArrayList();
		dateSet.stream().forEach(date -> processDate.add(date));
		// The list's toString is stored with brackets, for example "[20190305, 20190306]".
		conf.set("processdate", processDate.toString());
		System.out.println("processdate" + processDate.toString());
		
		//读取端口文件id->port,port->port
		readPortSet(longFileName);
		// Strips the brackets from the list's `toString`, so [80, 443] is stored as "80, 443" and
		// an empty list as an empty string.
		conf.set("portSet", portSet.toString().substring(1,portSet.toString().length()-1));
		System.out.println(portSet.toString().substring(1,portSet.toString().length()-1));
		conf.set("portNameSet", portNameSet.toString().substring(1,portNameSet.toString().length()-1));
		System.out.println(portNameSet.toString().substring(1,portNameSet.toString().length()-1));

	}

	/**
	 * 判断文件日期是否在开始时间和结束时间之间 
	 * 
	 * @param fileDate
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	private static Boolean isDateBetween(String fileDate, String startDate, String endDate) {
		// Plain string comparison, inclusive at both ends: "2019-03-01" <= "2019-03-05" <=
		// "2019-03-05" holds, but it only matches calendar order when all three strings share the
		// same zero-padded format.
		if (startDate.compareTo(fileDate)<=0 && endDate.compareTo(fileDate)>=0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读取端口文件id->port,port->port 
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public static void readPortSet(String filename) throws IOException {
		// Appends to the static lists without clearing them, so a second call would add each port
		// again.
		List<String> lines=FileUtils.readFileByFullLines(filename,fs_portfile);
		lines.stream().forEach(line->{
			// Each line needs at least two commas; for "7,http,x" the port is "7" and the name
			// "http". Without a second comma, `indexOf` returns -1 and `substring` throws.
			int firstIndex=line.indexOf(",");
			portSet.add(line.substring(0, firstIndex));
			portNameSet.add(line.substring(firstIndex+1, line.indexOf(",",firstIndex+1)));
		});
	}

	/**
	 * 将需要处理的文件按日期拆分到每个日期文件 
	 * 
	 * @param inputPath
	 * @param dateFileTmp
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	private static void FileToDate(Path[] inputPath, String dateFileTmp)throws IOException, ClassNotFoundException, InterruptedException {

		// Changes the shared `conf`, so each output line is the key directly followed by the
		// value, and any job created later also gets no separator.
		conf.set("mapreduce.output.textoutputformat.separator", "");
		Job job = Job.getInstance(conf, "FileToDate");
		job.setJarByClass(CombineLinesCollector.class);
		job.setMapperClass(CombineLinesCollector.CombineLinesCollectorMapper.class);
		job.setReducerClass(CombineLinesCollector.CombineLinesCollectorReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(CombineTextInputFormat.class);
		CombineTextInputFormat.setMaxInputSplitSize(job, splitSize);
		job.setOutputFormatClass(TextOutputFormat.class);

		// Every non-empty date becomes a named output, so the reducer can write each date's lines
		// under that date's name in `dateFileTmp`.
		dateSet.stream().forEach(date -> {if (!(StringUtils.isEmpty(date)))
			MultipleOutputs.addNamedOutput(job, date, TextOutputFormat.class, Text.class,
					IntWritable.class); });
		CombineTextInputFormat.setInputPaths(job, inputPath);
		CombineTextInputFormat.setInputDirRecursive(job, true);
		FileOutputFormat.setOutputPath(job, new Path(dateFileTmp));
		// Clears old output just before submission, since the job fails if the directory exists.
		FileUtils.checkExistIfDelete(dateFileTmp, fs_output);

		if (!job.waitForCompletion(true))
			throw new IOException("FileToDate failed");
	}

	
}
