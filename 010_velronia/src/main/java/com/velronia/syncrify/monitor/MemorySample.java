package com.velronia.syncrify.monitor;

/**
 * This class is used to take snapshot of the memory usage of the running
 * application. 
 */
public class MemorySample extends Timestamped{

	/**
	 * The total amount of free memory in the Java Virtual Machine. 
	 */
	private long freeMemory;
	
	public double getMaxMegabytes() {
		return this.getMaxMemory() / 1024 / 1024 ;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public double getUsedMegabytes() {
		return this.getUsedMemory() / 1024 / 1024;
	}

	private long maxMemory = Runtime.getRuntime().maxMemory();
	
	public long getMaxMemory() {
		return maxMemory;
	}

	/**
	 * The total amount of memory currently available for current and future objects, 
	 * measured in bytes.
	 */
	private long totalMemory;

	
	public long getTotalMemory() {
		return totalMemory;
	}

	public MemorySample(){		
		freeMemory = Runtime.getRuntime().freeMemory();
		totalMemory = Runtime.getRuntime().totalMemory();
		
	}
	
	public long getFreeMemory() {
		return freeMemory;
	}

	public long getUsedMemory(){
		return totalMemory - freeMemory;
	}
	
	public double getTotalMegabytes(){
		return this.getTotalMemory() / 1024  / 1024;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}
	
	
}
