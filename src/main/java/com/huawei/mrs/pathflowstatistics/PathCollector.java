/*
 * Counts how often each from,to,date line occurs and writes the counts into one directory per
 * date. The mapper emits each line that contains the delimiter with a one. The reducer splits the
 * date off after the last delimiter and writes from,to with its count to the MultipleOutputs named
 * output for that date.
 */
package com.huawei.mrs.pathflowstatistics;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class PathCollector {

	public static class PathCollectorMapper extends
			Mapper<Object, Text, Text, IntWritable> {
		/*
		 * Initialize the pathDate and one
		 */
		String delim;
		private Text pathDate = new Text();
		private final IntWritable one = new IntWritable(1);

		@Override
		public void map(Object key, Text value,
				Mapper<Object, Text, Text, IntWritable>.Context context)
				throws IOException, InterruptedException {
			String line = value.toString().trim();
			if (line.contains(delim)) {
				pathDate.set(line);
				context.write(pathDate, one);

			}
		}

		public void setup(Context context) throws IOException,
				InterruptedException {
			delim = context.getConfiguration().get("log.delimiter", ",");
		}
	}

	public static class PathCollectorReducer extends
			Reducer<Text, IntWritable, Text, IntWritable> {
		private String delim;
		private MultipleOutputs<Text, IntWritable> mop;

		@Override
		public void reduce(Text key, Iterable<IntWritable> values,
				Reducer<Text, IntWritable, Text, IntWritable>.Context context)
				throws IOException, InterruptedException {

			int sum = 0;
			for (IntWritable val : values) {
				// Each value is the mapper's one, so counting values gives the number of times the
				// line occurred.
				sum++;
			}
			String pathDateString = key.toString();
			String date = pathDateString.substring(
					pathDateString.lastIndexOf(delim) + 1,
					pathDateString.length());
			// For "P1,P2,D" this writes key "P1,P2" to named output "D" under <job output>/D/, the
			// directory the PathSumSort job reads. The date must be registered as a named output
			// in FrontEndCollector.main.
			if (StringUtils.isNotEmpty(date))
				mop.write(date,
						pathDateString.substring(0,
								pathDateString.lastIndexOf(delim)),
						new IntWritable(sum), date + "/");

		}

		public void setup(Context context) throws IOException,
				InterruptedException {
			delim = context.getConfiguration().get("log.delimiter", ",");
			mop = new MultipleOutputs<Text, IntWritable>(context);
		}

		public void cleanup(Context context) throws IOException,
				InterruptedException {
			// Closing flushes and closes the per-date files opened during the task.
			mop.close();
		}

	}
}
