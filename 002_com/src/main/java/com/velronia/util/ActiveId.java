package com.velronia.util;

/**
 * An id with a timestamp that can be flagged as active.
 */
public class ActiveId extends FileInfo {
	private boolean active; 
	
	/**
	 * If ActiveId is still active, returns true
	 */
	public boolean isActive(){
		return active;
	}
	
	/**
	 * Constructor
	 * @param id Id of the item in question
	 * @param timeStamp Associated timestamp
	 */
	public ActiveId(int id, long timeStamp) {
		super(id, timeStamp);
	}
	
	/**
	 * Sets whether this id is active
	 * @param value New active state
	 */
	public void setActive(boolean value){
		active = value; 
	}
}
