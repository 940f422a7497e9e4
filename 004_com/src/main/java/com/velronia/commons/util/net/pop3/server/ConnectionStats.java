/*
 * Holds a counter and a last-activity time as a long, which callers set and read; nothing here
 * updates them.
 */
package com.velronia.commons.util.net.pop3.server;

public class ConnectionStats {
    int count;
    long lastActivity;
 
    public void setCount(int i) {
        count = i;
    }
    
    public void setLastActivity(long i) {
        lastActivity = i;
    }
    
    public int getCount() {
        return count;
    }
    
    public long getLastActivity() {
        return lastActivity;
    }
}
