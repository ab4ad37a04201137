/*
 * Filters log lines to chosen dates and ports, replaces each port with its configured name, and
 * writes the distinct resulting lines into one directory per date. The rewritten line is the map
 * key with an empty value, so identical lines reach one reduce call and are written once.
 */
package com.huawei.mrs.preprocess;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class CombineLinesCollector {

	public static class CombineLinesCollectorMapper extends Mapper<Object, Text, Text, Text>{

		String delim;
		String processDate;
		/**
		 * portSet and portNameSet are parallel lists: the name at a port's index replaces that
		 * port.
		 */
		List<String> portSet=Lists.newArrayList();
		List<String> portNameSet=Lists.newArrayList();

		@Override
		public void map(Object key, Text value, Context context
				) throws IOException, InterruptedException {
			String line=value.toString();
			if(line.contains(delim)){
				String date=line.substring(line.indexOf(delim)+1, line.indexOf(" ")).replace("-", "");
				// contains is a substring test, so processdate may hold several yyyyMMdd dates,
				// and an empty extracted date always passes.
				if(processDate.contains(date)){
					String port=line.substring(line.lastIndexOf(delim)+1, line.length());
					if(portSet.contains(port)){
						context.write(new Text(line.substring(0,line.lastIndexOf(",")+1)+portNameSet.get(portSet.indexOf(port))), new Text(""));
					}
				}
			}
			}

		public void setup(Context context) throws IOException, InterruptedException {
			delim=context.getConfiguration().get("log.delimiter",",");
			processDate=context.getConfiguration().get("processdate","");
			Arrays.stream(context.getConfiguration().get("portSet", "").split(",")).forEach(port -> {
				portSet.add(port.trim());
			});
			Arrays.stream(context.getConfiguration().get("portNameSet", "").split(",")).forEach(portName -> {
				portNameSet.add(portName.trim());
			});
		}
	}


	public static class CombineLinesCollectorReducer extends Reducer<Text, Text, Text, Text> {
		private MultipleOutputs<Text,Text> mop;
		
		@Override
		public void reduce(Text key, Iterable<Text> values,
				Context context
				) throws IOException, InterruptedException {
			String line=key.toString();
			String date=line.substring(line.indexOf(",")+1,line.indexOf(" ")).replace("-", "");
			// A null value makes TextOutputFormat write the key alone, so the output line is the
			// rewritten log line. The base path date+"/" puts it under a directory named by the
			// date.
			if(StringUtils.isNotEmpty(date))
			mop.write(date, key, null,date+"/");
		}

		@Override
		public void setup(Context context) throws IOException, InterruptedException {
			mop=new MultipleOutputs<Text,Text>(context);
		}

		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
			mop.close();
		}
	}


}
