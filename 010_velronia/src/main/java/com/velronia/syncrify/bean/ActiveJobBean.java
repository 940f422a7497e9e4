/*
 * Counts jobs for one time slot, with slotTime held in milliseconds: how many ran at once and how
 * many new jobs started in it. The counts can be set whole or, for new jobs, raised one at a time.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class ActiveJobBean {

	private long slotTime;
	private int concurrentJobs,
				totalNewJobs;
	
	
	/**
	 * Shows only the time of the slot, while toString uses the full date and time followed by
	 * concurrentJobs.
	 */
	public String getSlotTimeAsString() {
		return FileUtil.formatTime(slotTime);
	}

	public ActiveJobBean(long slotTime, int concurrentJobs, int totalNewJobs) {
		super();
		this.slotTime = slotTime;
		this.concurrentJobs = concurrentJobs;
		this.totalNewJobs = totalNewJobs;
	}

	public int getTotalNewJobs() {
		return totalNewJobs;
	}

	/**
	 * Raises the new-job tally by one each call.
	 */
	public void incTotalNewJobs(){
		this.totalNewJobs++;
	}

	public void setConcurrentJobs(int concurrentJobs) {
		this.concurrentJobs = concurrentJobs;
	}

	public long getSlotTime() {
		return slotTime;
	}

	public int getConcurrentJobs() {
		return concurrentJobs;
	}

	public void setTotalNewJobs(int totalNewJobs) {
		this.totalNewJobs = totalNewJobs;
	}

	@Override
	public String toString(){
		return FileUtil.formatDateTime(this.slotTime)+ StringDecoder.decode("")+ concurrentJobs;
	}

	public void setSlotTime(long slotTime) {
		this.slotTime = slotTime;
	}
}
