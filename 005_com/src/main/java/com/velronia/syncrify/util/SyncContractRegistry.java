package com.velronia.syncrify.util;

import com.velronia.syncrify.contract.StatusListener;

/**
 * This class registers an instance and relays the reported conditions to the subscribed instance
 *
 */

public class SyncContractRegistry {

	private static SyncContractRegistry instance = null;

	private StatusListener contract;

	public static SyncContractRegistry getInstance() {
		if( instance == null ) {
			instance = new SyncContractRegistry();
		}
		return instance;
	}

	private SyncContractRegistry() {
		// Prevent instantiation
	}

	public void relay(String action, String message) {
		if ( contract != null ) {
			contract.report(action, message);
		}
	}

	public void setContract(StatusListener contract) {
		this.contract = contract;
	}
}
