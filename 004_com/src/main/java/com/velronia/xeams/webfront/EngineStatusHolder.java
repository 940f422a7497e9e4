package com.velronia.xeams.webfront;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.reports.ReportsManager;

import java.io.Serializable;

import unnamed.StringDecoder;

public class EngineStatusHolder implements Serializable {

	protected long totalGoodCount = RulesEngine.getMaxThreads();

	// spam detected
	protected long totalSpamCount = RulesEngine.getInstanceCount2();
	
	protected long totalPossibleCount;
	
	// IP of the local system
	protected  String machineIp;
	
	// started
	protected long engineRunningSince = ReportsManager.getInstance().getStartTime();
	
	/**
	 * Allocated memory
	 */
	protected String allocatedMemory;
	
	/**
	 * Max memory
	 */
	protected String maxMemory;
	
	/**
	 * Used memory
	 */
	protected String usedMemory;
	
	/**
	 * Creation time of this record
	 */
	protected long recCreationTime;

	/**
	 * Sum of totalGoodCount, totalSpamCount and  totalPossibleCount
	 * 
	 * @return	Total count
	 */
	public long getTotalCount() {
		return totalSpamCount + totalPossibleCount + totalGoodCount;
	}
	
	/**
	 * Gets the total possible count
	 * 
	 * @return	Total possible count
	 */
	public long getTotalPossibleCount() {
		return totalPossibleCount;
	}

	/**
	 * Gets the total good count
	 * 
	 * @return	Total good count
	 */
	public long getTotalGoodCount() {
		return totalGoodCount;
	}
	/**
	 * reports the time from which it was running
	 * 
	 * @return	Engine running since
	 */
	public long getEngineRunningSince() {
		return engineRunningSince ;
	}

	/**
	 * Constructor
	 */
	public EngineStatusHolder() {
		totalPossibleCount = RulesEngine.getInstanceCount();
		
		usedMemory = TGlob.getMemoryUsed();
		allocatedMemory = TGlob.getMemoryAllocated();
		maxMemory = TGlob.getMemoryMax();
		this.recCreationTime = System.currentTimeMillis();
	}
	
	/**
	 * Memory used.
	 */
	public String getUsedMemory() {
		return usedMemory;
	}

	/**
	 * Memory allocated to the JVM
	 */
	public String getAllocatedMemory() {
		return allocatedMemory;
	}

	/**
	 * Gets the machine IP
	 * 
	 * @return	IP address
	 */
	public String getMachineIp() {
		return machineIp == null || machineIp.length() == 0 ? StringDecoder.decode("") : machineIp;
	}

	/**
	 * Gets total spams
	 * 
	 * @return		spams
	 */
	public long getTotalSpamCount() {
		return totalSpamCount;
	}

	/**
	 * Sets the local Machine address
	 * 
	 * @param localAddress IP
	 */
	public void setMachineIp(String localAddress) {
		this.machineIp = localAddress;
	}

	/**
	 * Creation time of this record
	 */
	public long getRecCreationTime() {
		return recCreationTime;
	}

	/**
	 * @return the maxMemory
	 */
	public String getMaxMemory() {
		return maxMemory;
	}

}
