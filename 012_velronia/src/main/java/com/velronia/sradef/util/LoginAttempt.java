/*
 * Tracks one remote address, the time the entry was created and a counter that starts at 0.
 * toString returns the address.
 */
package com.velronia.sradef.util;

final class LoginAttempt {
    LoginAttempt(final LoginLockout p_parent, final String p_address){
        this.address = p_address;
        this.time = System.currentTimeMillis();
        System.currentTimeMillis();
        this.count = 0;
    }
    
    String address;
    long time;
    int count;

    @Override
    public final String toString(){ return this.address; }
}
