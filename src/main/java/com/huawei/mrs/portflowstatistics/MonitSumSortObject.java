/*
 * Pairs a name with a total; compareTo subtracts this sum from the other's, so sorting puts the
 * largest totals first.
 */
package com.huawei.mrs.portflowstatistics;

public class MonitSumSortObject implements Comparable<MonitSumSortObject>{

	private String monit;
	private int sum;
	
	public MonitSumSortObject(String monit, int sum) {
		this.monit=monit;
		this.sum=sum;
	}
	
	public String getMonit() {
		return monit;
	}

	public int getSum() {
		return sum;
	}
	@Override
	public int compareTo(MonitSumSortObject o) {
		return o.sum-this.sum;
	}

}
