package com.huawei.mrs.portflowstatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * FlowCollector's map output key. It sorts by port, then time, so each port's times reach
 * FlowCollectorReducer in ascending order.
 */
public class PortTimeObject implements WritableComparable<PortTimeObject>{

	private String portId;
	private String time;

	public String getPortId() {
		return portId;
	}

	public void setPortId(String portId) {
		this.portId=portId;
	}

	public void setTime(String time) {
		this.time=time;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(portId);
		out.writeUTF(time);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		portId=in.readUTF();
		time=in.readUTF();
	}

	@Override
	public int compareTo(PortTimeObject o) {
		int result=portId.compareTo(o.portId);
		return result!=0?result:time.compareTo(o.time);
	}

}
