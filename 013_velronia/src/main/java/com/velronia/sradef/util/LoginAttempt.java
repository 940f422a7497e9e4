package com.velronia.sradef.util;

/**
 * One record per remote address; timestamp is set once at creation, so the record ages out ten
 * minutes later whatever failCount reaches.
 */
final class LoginAttempt {
	
	// Records the address from which incorrect failed login attempt is made 
    String address;
    
    // Time this record was created
    long timestamp;
    
    // How many incorrect login attempts has been made from this address 
    int failCount;
	
	LoginAttempt (LoginAttemptTracker foo, String address) {
		this.address = address;
		timestamp = System.currentTimeMillis();
		System.currentTimeMillis();
		failCount = 0;
	}
	
	@Override
	public final String toString () {
		return address;
	}
}
