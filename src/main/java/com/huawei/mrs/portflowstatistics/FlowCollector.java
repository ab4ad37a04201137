/*
 * Counts each port's log records per hour for every date in a days file, then ranks the ports by
 * daily total. For each date, main runs one MapReduce job. The mapper keeps lines from that date.
 * The partitioner and grouping comparator bring all of a port's records into one reduce call,
 * which writes the port and 24 hourly counts. Each job's output is merged into one file per date,
 * and calculateFlowSum reads those files back to write the ports ordered by total.
 */
package com.huawei.mrs.portflowstatistics;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.huawei.mrs.util.FileUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class FlowCollector {

	public static class FlowCollectorMapper extends Mapper<Object, Text, PortTimeObject, Text>{


		String delim;
		String curDate;

		/**
		 * The timestamp is the text between the first and last delimiter, and the port is the text
		 * after the last one. For "id,yyyy-MM-dd HH:mm:ss,port" the date becomes yyyyMMdd and is
		 * compared with currentDate; on a match only HH:mm:ss is emitted. A timestamp without a
		 * space makes substring throw.
		 */
		public void map(Object key, Text value, Context context
				) throws IOException, InterruptedException {
			String line=value.toString().trim();
			PortTimeObject pt=new PortTimeObject();
			if(line.contains(delim)){
				String timeString=line.substring(line.indexOf(delim)+1,line.lastIndexOf(delim));
				String portId=line.substring(line.lastIndexOf(delim)+1,line.length());
				pt.setPortId(portId);
				pt.setTime(timeString);
				String date=timeString.substring(0,timeString.indexOf(" ")).replaceAll("-", "");
				if(date.equals(curDate)){
					context.write(pt, new Text(timeString.substring(timeString.indexOf(" ")+1,timeString.length())));
				}
			}
		}

		public void setup(Context context) throws IOException, InterruptedException {
			delim=context.getConfiguration().get("log.delimiter",",");
			// If currentDate is unset, curDate is null, equals returns false and nothing is
			// emitted.
			curDate=context.getConfiguration().get("currentDate");
		}
	}


	public static class FlowCollectorReducer extends Reducer<PortTimeObject, Text, Text, Text> {
		String delim;

		private MultipleOutputs<Text,Text> mop;

		/**
		 * The values must arrive in ascending HH:mm:ss order. Zero-padded strings in that form
		 * compare in time order, so the pointer j walks the list once while 24 one-hour windows
		 * [oldTime, timeCompare) move forward.
		 */
		public void reduce(PortTimeObject key, Iterable<Text> values,
				Context context
				) throws IOException, InterruptedException {
			List<String> timeList=Lists.newArrayList();
			for(Text value:values){
				timeList.add(value.toString());
			}
			//哨兵值，保证每小时的计数循环在列表末尾停止
			timeList.add("25:00:00");
			Date date = null;

			try {
				date = sdf_noYMD.parse("00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar ca = Calendar.getInstance();
			ca.setTime(date);
			String oldTime=sdf_noYMD.format(date);
			int timeInc=60;
			ca.add(Calendar.MINUTE, timeInc);
			String timeCompare=sdf_noYMD.format(ca.getTime());
			int sum=0;
			int j=0;
			StringBuffer strbuf=new StringBuffer();
			for(int i=0;i<24;i++){
				// Counts the consecutive entries inside the current window. For example, times
				// 00:10:00, 00:50:00 and 02:05:00 give 2 for hour 0, 0 for hour 1 and 1 for hour
				// 2.
				while (timeList.get(j).compareTo(oldTime)>=0 && timeList.get(j).compareTo(timeCompare)<0) {
					sum++;
					j++;
				}
				// With an empty port id nothing is appended or written. Otherwise the result is 24
				// counts joined by commas, e.g. "0,3,1,...".
				if(StringUtils.isNotEmpty(key.getPortId()))
				if(i==0)
					strbuf.append(sum);
				else
					strbuf.append(","+sum);	
				sum=0;
				oldTime=timeCompare;
				// Adding an hour to 23:00:00 would wrap to 00:00:00, so the last window ends at
				// 24:00:00. That value sorts after every real time but before the sentinel.
				if (oldTime.equals("23:00:00")) {
					timeCompare="24:00:00";
				} else {
				ca.add(Calendar.MINUTE, timeInc);
				timeCompare=sdf_noYMD.format(ca.getTime());
				}
			}	
			if(StringUtils.isNotEmpty(key.getPortId()))
			context.write(new Text(key.getPortId()), new Text(strbuf.toString()));

		}

			public void setup(Context context) throws IOException, InterruptedException {
				delim=context.getConfiguration().get("log.delimiter",",");
				mop=new MultipleOutputs<Text,Text>(context);
			}

			public void cleanup(Context context) throws IOException, InterruptedException {
				mop.close();
			}
		}

	public static class PortPartition extends Partitioner<PortTimeObject, Text>{
		@Override
		public int getPartition(PortTimeObject key, Text value, int numPartitions) {
			// Masking the sign bit keeps the result non-negative. Hashing only the port id sends
			// every record of a port to the same reducer, which the port-only grouping needs.
			return (key.getPortId().hashCode() & Integer.MAX_VALUE)%numPartitions;
		}

	}

	public static SimpleDateFormat sdf_noYMD = new SimpleDateFormat("HH:mm:ss");

	public static Configuration conf=new Configuration();
	/**
	 * Filled by main and read again by calculateFlowSum, so main must fill it first.
	 */
	public static Set<String> dateSet=Sets.newHashSet();
	public static FileSystem fs_input;
	public static FileSystem fs_output;

	public static class FlowGroupComparator extends WritableComparator {  
		protected FlowGroupComparator() {  
			super(PortTimeObject.class, true);  
		}  

		@SuppressWarnings("rawtypes")  
		@Override  
		public int compare(WritableComparable a, WritableComparable b) {  
			PortTimeObject c1 = (PortTimeObject) a;  
			PortTimeObject c2 = (PortTimeObject) b;  
			// Ignores the time, so keys that differ only in time meet in one reduce call.
			return c1.getPortId().compareTo(c2.getPortId());
		}  
	} 

	public static void main(String[] args) throws Exception {
		// Makes output lines port,c0,...,c23, which calculateFlowSum splits on commas.
		conf.set("mapreduce.output.textoutputformat.separator",",");  
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length!=2) {
				System.out.println("Please input the correct parameters,E.g: com.huawei.mrs.portflowstatistics.FlowCollector <input dir> <output dir> ");
		}else {	
			String progressPath=otherArgs[0];
			String outputPath=otherArgs[1];
			fs_input=new Path(progressPath).getFileSystem(conf);
			fs_output=new Path(outputPath).getFileSystem(conf);
			List<String> lines=FileUtils.readFileByFullLines(progressPath+"/days",fs_input);
			lines.stream().forEach(line -> {
				// Takes the text before each line's first comma as a date; the set drops
				// duplicates, and a line without a comma makes substring throw.
				dateSet.add(line.substring(0,line.indexOf(",")));
			});
			for(String curDate:dateSet){
				String inputPath=progressPath+"/datefile"+"/"+curDate;
				// Job.getInstance copies conf, so each job keeps the date set here.
				conf.set("currentDate",curDate );
				System.out.println("curDate : "+conf.get("currentDate"));
				Job job = Job.getInstance(conf, "Collect Transport Info");
				//创建用户作业，输入一个特定名称
				job.setJarByClass(FlowCollector.class);
				job.setMapperClass(FlowCollectorMapper.class);
				job.setReducerClass(FlowCollectorReducer.class);
				job.setMapOutputKeyClass(PortTimeObject.class);
				job.setMapOutputValueClass(Text.class);
				job.setOutputKeyClass(Text.class);
				job.setOutputValueClass(IntWritable.class);
				job.setInputFormatClass(TextInputFormat.class);
				job.setOutputFormatClass(TextOutputFormat.class);
				job.setPartitionerClass(PortPartition.class);
				job.setGroupingComparatorClass(FlowGroupComparator.class);//按端口分组
				FileInputFormat.addInputPath(job, new Path(inputPath));
				String flowOutputTmpPath=outputPath+"/flowtmp"+"/"+curDate;
				String flowOutputPath=outputPath+"/flow"+"/"+curDate;
				FileOutputFormat.setOutputPath(job, new Path(flowOutputTmpPath));
				FileUtils.checkExistIfDelete(flowOutputTmpPath, fs_output);
				if(job.waitForCompletion(true)){
					FileUtils.checkExistIfDelete(flowOutputPath, fs_output);
					Path src = new Path(flowOutputTmpPath);
					Path tar = new Path(flowOutputPath);
					// copyMerge joins every file of the temp directory into the single file
					// flow/<date>, and deleteSource true removes the source.
					FileUtil.copyMerge(src.getFileSystem(conf), src, tar.getFileSystem(conf), tar, true,conf,null);
					FileUtils.checkExistIfDelete(outputPath+"/flowtmp", fs_output);
				}else {
					// A failed job ends the loop, so later dates and calculateFlowSum are not run.
					throw new IOException("Collect Transport Info failed for "+curDate);
				}
			}
			calculateFlowSum(outputPath);
			fs_input.close();
			fs_output.close();
		}
	}


	/**
	 * For each date, splits each line of flow/<date> at its first comma and adds the counts after
	 * it, so "p1,0,3,1" gives p1 a total of 4. Entries are written to flowsum/<date>, largest
	 * total first.
	 */
	private static void calculateFlowSum(String outputPath) throws IllegalArgumentException, IOException {
		String rootDir=outputPath+"/flow";
		for(String date:dateSet){
			String flowDate=rootDir+"/"+date;
			StringBuffer strbuf=new StringBuffer();
			List<MonitSumSortObject> list=Lists.newArrayList();
			List<String> lines=FileUtils.readFileByFullLines(flowDate,fs_output);
			lines.stream().forEach(line -> {
				String monit=line.substring(0,line.indexOf(","));
				line=line.substring(line.indexOf(",")+1,line.length());
				String[] numbers=line.split(",");
				int sum=0;
				for(String num:numbers){
					sum+=Integer.parseInt(num);//累加
				}
				list.add(new MonitSumSortObject(monit, sum));
				
			});
			Collections.sort(list);
			list.stream().forEach(object -> {
				strbuf.append(object.getMonit()+","+object.getSum()+"\n");
			});
			FileUtils.writeFS(outputPath+"/flowsum"+"/"+date, strbuf.toString(), true, fs_output);
		}

	}

}
