/*
 * Sorts one day's "from,to,count" lines largest count first by passing them through MapReduce
 * keys. The mapper turns each line into a count key with the path as its value.
 * PathSumSortComparator, used as the sort comparator, reverses the count order, and the reducer
 * writes each path back beside its count. The delimiter comes from log.delimiter and is read in
 * setup before any map call.
 */
package com.huawei.mrs.pathflowstatistics;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Sorts one date's "from,to,count" lines from PathCollector by count, largest first.
 */
public class PathSumSort {

	/**
	 * Emits the count after the last delimiter as key and "from,to" as value.
	 */
	public static class PathSumSortCollectorMapper extends
			Mapper<Object, Text, IntWritable, Text> {
		String delim;
		private IntWritable count = new IntWritable();
		private Text path = new Text();

		@Override
		public void map(Object key, Text value,
				Mapper<Object, Text, IntWritable, Text>.Context context)
				throws IOException, InterruptedException {
			String line = value.toString().trim();
			if (line.contains(delim)) {
				// For "GateB,GateC,2" the count is 2 and the path is "GateB,GateC". A line without
				// the delimiter is skipped, and a count that is not an integer throws
				// NumberFormatException.
				count.set(Integer.parseInt(line.substring(
						line.lastIndexOf(delim) + 1, line.length())));
				path.set(line.substring(0, line.lastIndexOf(delim)));
				context.write(count, path);
			}
		}

		public void setup(Context context) throws IOException,
				InterruptedException {
			delim = context.getConfiguration().get("log.delimiter", ",");
		}
	}

	public static class PathSumSortCollectorReducer extends
			Reducer<IntWritable, Text, Text, IntWritable> {

		@Override
		public void reduce(IntWritable key, Iterable<Text> values,
				Reducer<IntWritable, Text, Text, IntWritable>.Context context)
				throws IOException, InterruptedException {
			// Paths with equal counts share one key and come out together, in the order the values
			// are iterated.
			for (Text val : values) {
				context.write(val, key);
			}
		}
	}

	/**
	 * Orders the counts largest first.
	 */
	public static class PathSumSortComparator extends WritableComparator {
		protected PathSumSortComparator() {
			super(IntWritable.class, true);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public int compare(WritableComparable a, WritableComparable b) {
			// Negating IntWritable's natural order puts 2 before 1.
			return -super.compare(a, b);
		}
	}
}
