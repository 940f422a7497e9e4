package com.velronia.xeams.remote;

import com.velronia.xeams.webfront.EngineStatusHolder;

/**
 * Holds keeping track of a slave registered with a master
 * 
 */
class SlaveHolder {

	/**
	 * A unix time that is used to see if this slave object is still alive.
	 */
	long registeredTime;
	
	/**
	 * Time when the slave was last contacted. 
	 */
	long lastContactTime;
	
	/**
	 * An ID allocated to this slave
	 */
	int slaveId;
	
	/**
	 * We may want to flag a slave for reset. When the slave pings the master for a heart beat, we can send the reset
	 * command and then remove the slave
	 */
	boolean flagged;
	
	// Resource usage for each engine on the slave
	EngineStatusHolder engineStatus;
	
	// The facade we will use to communicate with this slave
	RemoteSlaveFacade slaveFacade;
	
	// Time this holder was created
	long creationTime = System.currentTimeMillis();
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SlaveHolder) {
			if (this.slaveId == ((SlaveHolder)obj).slaveId) 
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	SlaveHolder() {
		this.flagged = false;
	}
	
	// True if the slave was contacted within the last 60 seconds
	boolean isRecentlyContacted() {
		if (this.lastContactTime + 60000L > System.currentTimeMillis())
			return true;
		else
			return false;
	}
	

}
