package com.velronia.licensing;

public class TransferTask {

	// State values
	public static final int TYPE_FIRST = 0x01;
	public static final int TYPE_SECOND = 0x02;
	public static final int TYPE_THIRD = 0x03;
	
	String name;
	String owner;
	String path;
	long sizeBytes;
	long timestamp;
	int state = TYPE_FIRST;
	float score;
	float rate;
	int code;
	String label;
	
	
	/**
	 * Constructor
	 */
	public TransferTask(String name, String owner, int code, float score, String path, long sizeBytes, long timestamp) {
		this.name = name == null ? "" : name;
		this.owner = owner == null ? "" : owner;
		this.score = score;
		this.path = path == null ? "" : path; 
		this.code = code;
		this.sizeBytes = sizeBytes;
		this.timestamp = timestamp;
	}

	
	
	/**
	 * Set the current state of this entry.
	 * 
	 * @param state
	 */
	public void setState(int state) {
		this.state = state;
	}

	
	/**
	 * Set the transfer rate
	 * 
	 * @param rate
	 */
	public void setRate(float rate) {
		this.rate = rate;

	}


	/**
	 * Set the label
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}
