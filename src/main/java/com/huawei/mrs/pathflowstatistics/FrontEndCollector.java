/*
 * Counts the moves between port ids made by each car and runs this as three chained MapReduce
 * stages from main. The first job partitions and groups map output by car alone, so one reduce
 * call sees every record of a car. That call emits a from,to pair with a date for each change of
 * port. PathCollector then counts each pair per date into one directory per date, PathSumSort
 * sorts each date's counts, and FileUtils.combineFile joins them under <output>/carmovement. The
 * static dateSet is filled from the days file before any job is built, and it picks the input
 * directories, the named outputs and the per-date sort jobs.
 */
package com.huawei.mrs.pathflowstatistics;

import com.google.common.collect.Sets;
import com.huawei.mrs.util.FileUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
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

/**
 * The static fields are set and read only in main; the map and reduce tasks do not use them.
 */
public class FrontEndCollector {
	public static Configuration conf = new Configuration();
	public static Set<String> dateSet = Sets.newHashSet();
	public static FileSystem fs_input;
	public static FileSystem fs_output;

	/**
	 * Groups reduce input by car alone and ignores the time in the key, so keys of one car with
	 * different times fall into a single reduce call.
	 */
	public static class FrontEndGroupComparator extends WritableComparator {
		protected FrontEndGroupComparator() {
			super(CarTimeObject.class, true);
		}

		public int compare(WritableComparable a, WritableComparable b) {
			CarTimeObject c1 = (CarTimeObject) a;
			CarTimeObject c2 = (CarTimeObject) b;
			return c1.getCar().compareTo(c2.getCar());
		}
	}

	/**
	 * Partitions on the car alone, so every key of one car reaches the reducer that the grouping
	 * comparator expects. Masking the sign bit keeps a negative hashCode in range: -5 &
	 * Integer.MAX_VALUE is 2147483643, and % 4 gives partition 3.
	 */
	public static class CarPartition extends Partitioner<CarTimeObject, Text> {
		@Override
		public int getPartition(CarTimeObject key, Text value,
				int numPartitions) {
			return (key.getCar().hashCode() & Integer.MAX_VALUE) % numPartitions;
		}

	}

	public static class FrontEndCollectorMapper extends
			Mapper<Object, Text, CarTimeObject, Text> {
		String delim;
		/**
		 * The key and value objects are reused across map calls; each write serializes their
		 * current contents.
		 */
		private CarTimeObject carTimeInfo = new CarTimeObject();
		private Text timePortInfo = new Text();

		@Override
		public void map(Object key, Text value,
				Mapper<Object, Text, CarTimeObject, Text>.Context context)
				throws IOException, InterruptedException {
			String line = value.toString();
			// Lines without the delimiter are dropped. For "c7,T,P3" the key gets car "c7" and
			// time "T" (the text between the first and last delimiters), and the value is "T,P3"
			// (everything after the first delimiter).
			if (line.contains(delim)) {
				String carNumber = line.substring(0, line.indexOf(delim));
				carTimeInfo.setCar(carNumber);
				carTimeInfo.setTime(line.substring(line.indexOf(delim) + 1,
						line.lastIndexOf(delim)));

				String timePort = line.substring(line.indexOf(delim) + 1,
						line.length());
				timePortInfo.set(timePort);
				context.write(carTimeInfo, timePortInfo);
			}

		}

		public void setup(Context context) throws IOException,
				InterruptedException {
			delim = context.getConfiguration().get("log.delimiter", ",");
		}

	}

	public static class FrontEndCollectorReducer extends
			Reducer<CarTimeObject, Text, Text, Text> {
		String delim;
		private Text path = new Text();
		private Text Date = new Text();

		@Override
		public void reduce(CarTimeObject key, Iterable<Text> values,
				Reducer<CarTimeObject, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// Walks the car's values in the order they arrive and keeps the previous port in to.
			// The first value only seeds it, and each later value with a different port emits
			// from,to with that later record's date. Ports P1, P1, P2, P1 give P1,P2 and then
			// P2,P1.
			boolean isFirst = true;
			String from = null;
			String to = null;
			for (Text val : values) {
				String line = val.toString();
				String portId = line.substring(line.indexOf(delim) + 1,
						line.length());
				String timeString = line.substring(0, line.indexOf(delim));
				// The date is the first ten characters of the time with every hyphen removed;
				// PathCollector later splits it off as the last field.
				String timeFileName = timeString.substring(0, 10).replace("-",
						"");
				if (isFirst) {
					isFirst = false;
					to = portId;
					continue;
				} else {
					from = to;
					to = portId;
					if (from.equals(to))
						continue;
					else {
						// Ports are trimmed and joined by a comma, and the output separator is
						// also a comma, so each written line reads from,to,date.
						path.set(from.trim() + "," + to.trim());
						Date.set(timeFileName);
						context.write(path, Date);
					}
				}
			}

		}

		public void setup(Context context) throws IOException,
				InterruptedException {
			delim = context.getConfiguration().get("log.delimiter", ",");
		}

	}

	public static void main(String[] args) throws Exception {
		// Makes TextOutputFormat write key,value lines. It is set before option parsing, so a -D
		// on the command line can still override it.
		conf.set("mapreduce.output.textoutputformat.separator", ",");
		String[] otherArgs = (new GenericOptionsParser(conf, args))
				.getRemainingArgs();
		// Needs exactly two remaining arguments: a progress directory holding days and datefile,
		// and an output directory. Any other count prints usage and runs nothing.
		if (otherArgs.length == 2) {
			String progressPath = otherArgs[0];
			String outputPath = otherArgs[1];
			fs_output = new Path(outputPath).getFileSystem(conf);
			fs_input = new Path(progressPath).getFileSystem(conf);

			// For s3a output, or output on another file system than the progress tree, the
			// intermediate directories move under the progress tree, and only carmovement goes to
			// the original output path.
			String s3aOutput = outputPath;
			if (outputPath.contains("s3a") || !fs_output.getUri().equals(fs_input.getUri()))
				outputPath = progressPath.replace("progress", "output");
			
			List<String> lines = FileUtils
					.readFileByFullLines(progressPath + "/days", fs_input);
			// Each line of the days file adds its text before the first comma; repeated dates
			// collapse in the set.
			lines.stream().forEach(
					line -> dateSet.add(line.substring(0, line.indexOf(","))));

			String halfTmpFile = outputPath + "/mapreducetmpfile";

			Job job = Job.getInstance(conf, "Collect Transport Info");
			job.setJarByClass(FrontEndCollector.class);
			job.setMapperClass(FrontEndCollectorMapper.class);
			job.setReducerClass(FrontEndCollectorReducer.class);
			job.setPartitionerClass(CarPartition.class);
			job.setGroupingComparatorClass(FrontEndGroupComparator.class);
			job.setMapOutputKeyClass(CarTimeObject.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setInputFormatClass(TextInputFormat.class);
			job.setOutputFormatClass(TextOutputFormat.class);

			for (Iterator<String> iterator = dateSet.iterator(); iterator
					.hasNext();) {
				String date = iterator.next();
				FileInputFormat.addInputPath(job, new Path(progressPath
						+ "/datefile" + "/" + date));

			}
			FileOutputFormat.setOutputPath(job, new Path(halfTmpFile));
			// Hadoop will not start a job whose output directory exists, so an earlier result is
			// deleted first. fs_input is used because outputPath lies on the progress file system
			// in both branches above.
			FileUtils.checkExistIfDelete(halfTmpFile, fs_input);

			if (job.waitForCompletion(true)) {
				String carmovementPath = s3aOutput + "/carmovement";
				FileUtils.checkExistIfDelete(carmovementPath, fs_output);

				Job job2 = Job.getInstance(conf, "Collect Transport Info2");
				job2.setJarByClass(PathCollector.class);
				job2.setMapperClass(PathCollector.PathCollectorMapper.class);
				job2.setReducerClass(PathCollector.PathCollectorReducer.class);
				job2.setMapOutputKeyClass(Text.class);
				job2.setMapOutputValueClass(IntWritable.class);
				job2.setOutputKeyClass(Text.class);
				job2.setOutputValueClass(IntWritable.class);
				job2.setInputFormatClass(TextInputFormat.class);
				job2.setOutputFormatClass(TextOutputFormat.class);

				// Registers one named output per non-empty date, the names PathCollectorReducer
				// writes to; an empty date is skipped in both places.
				dateSet.stream()
						.forEach(
								date -> {
									if (StringUtils.isNotEmpty(date))
										MultipleOutputs.addNamedOutput(job2,
												date, TextOutputFormat.class,
												Text.class, IntWritable.class);
								});

				FileInputFormat.setInputPaths(job2, new Path(halfTmpFile));

				String carmovementtmp = outputPath + "/carmovementtmp";
				FileOutputFormat.setOutputPath(job2, new Path(carmovementtmp));
				FileUtils.checkExistIfDelete(carmovementtmp, fs_input);
				if (job2.waitForCompletion(true)) {

					String carmovementtmp2 = outputPath + "/carmovementtmp2";
					FileUtils.checkExistIfDelete(carmovementtmp2, fs_input);
					// Runs one PathSumSort job per date, reading carmovementtmp/<date> (where
					// PathCollectorReducer wrote that date's counts) and writing
					// carmovementtmp2/<date>.
					for (String date : dateSet) {
						System.out.println(date);
						Job PathSumSortJob = Job.getInstance(conf);
						PathSumSortJob.setJarByClass(PathSumSort.class);
						PathSumSortJob
								.setMapperClass(PathSumSort.PathSumSortCollectorMapper.class);
						PathSumSortJob
								.setReducerClass(PathSumSort.PathSumSortCollectorReducer.class);
						PathSumSortJob
								.setSortComparatorClass(PathSumSort.PathSumSortComparator.class);
						PathSumSortJob.setMapOutputKeyClass(IntWritable.class);
						PathSumSortJob.setMapOutputValueClass(Text.class);
						PathSumSortJob.setOutputKeyClass(Text.class);
						PathSumSortJob.setOutputValueClass(IntWritable.class);
						PathSumSortJob.setInputFormatClass(TextInputFormat.class);
						PathSumSortJob.setOutputFormatClass(TextOutputFormat.class);
						
						
						
						FileInputFormat.setInputPaths(PathSumSortJob, new Path(
								carmovementtmp + "/" + date));
						FileOutputFormat.setOutputPath(
								PathSumSortJob, new Path(carmovementtmp2 + "/"
										+ date));
						// A date with no moves has no directory under carmovementtmp, so its sort
						// job is skipped. A failed sort job ends the run like the jobs above.
						if (fs_input.exists(new Path(carmovementtmp + "/"
								+ date)) && !PathSumSortJob.waitForCompletion(true))
							System.exit(1);
					}
					// Joins the per-date sorted results into carmovementPath, reading through
					// fs_input and writing through fs_output, then removes all three intermediate
					// trees.
					FileUtils.combineFile(dateSet, carmovementtmp2,
							carmovementPath, fs_input, fs_output);
					FileUtils.checkExistIfDelete(carmovementtmp, fs_input);
					FileUtils.checkExistIfDelete(carmovementtmp2, fs_input);
					FileUtils.checkExistIfDelete(halfTmpFile, fs_input);

				} else
					System.exit(1);
			} else
				System.exit(1);
		} else
			System.out
					.println("Please input the correct parameters,E.g: com.huawei.mrs.pathflowstatistics.FrontEndCollector <input dir> <output dir> ");

	}
}
