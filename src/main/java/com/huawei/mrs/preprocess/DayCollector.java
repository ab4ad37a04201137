/*
 * Counts log lines per day. The mapper emits the yyyyMMdd date found between the first delimiter
 * and the first space, with a count of one. The reducer keeps only days whose line count exceeds a
 * threshold.
 */
package com.huawei.mrs.preprocess;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class DayCollector {

	private final static IntWritable one = new IntWritable(1);

	public static class DayCollectorMapper extends Mapper<Object, Text, Text, IntWritable>{

		String delim;

		@Override
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line=value.toString().trim();
			if(line.contains(delim)){
				String day=line.substring(line.indexOf(delim)+1, line.indexOf(" "));
				context.write(new Text(day.replaceAll("-","")), one);
			}
		}

		@Override
		public void setup(Context context) throws IOException, InterruptedException {
			delim=context.getConfiguration().get("log.delimiter",",");
		}
	}


	public static class DayCollectorReducer extends Reducer<Text, IntWritable, Text, IntWritable> {

		String delim;
		int processFileDataCount;
		
		@Override
		public void reduce(Text key, Iterable<IntWritable> values,
				Context context
				) throws IOException, InterruptedException {
			int sum = 0;
			// Counts the values instead of adding them, so each record counts once.
			for(@SuppressWarnings("unused") IntWritable value:values){
				sum++;
			}
			// The test is strict: with the default threshold of 10000, a day of 10000 lines is
			// dropped and a day of 10001 is written.
			if(sum>processFileDataCount)
			context.write(key, new IntWritable(sum));
			}

		@Override
		public void setup(Context context) throws IOException, InterruptedException {
			delim=context.getConfiguration().get("log.delimiter",",");
			String countString=context.getConfiguration().get("processFileDataCount","10000");
			processFileDataCount=Integer.parseInt(countString);
		}
	}





}
