package com.huawei.mrs.pathflowstatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * FrontEndCollector's map output key. It sorts by car, then time, so each car's records reach
 * FrontEndCollectorReducer in time order.
 */
public class CarTimeObject implements WritableComparable<CarTimeObject> {

	private String car;
	private String time;

	public String getCar() {
		return car;
	}

	public void setCar(String car) {
		this.car = car;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(car);
		out.writeUTF(time);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		car = in.readUTF();
		time = in.readUTF();
	}

	@Override
	public int compareTo(CarTimeObject o) {
		int result = car.compareTo(o.car);
		return result != 0 ? result : time.compareTo(o.time);
	}

}
