package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.velronia.commons.util.e.ScheduledTask;
import com.velronia.commons.util.e.TaskScheduler;

/**
 * Construction registers the instance with TaskScheduler, and that happens only once, from
 * getInstance.
 */
public final class WhoIsOnTracker implements ScheduledTask  {

	private List users = new Vector(100);
	private static WhoIsOnTracker instance = null;

	
	private WhoIsOnTracker() {
		TaskScheduler.getInstance().addTask(this);  
	}
	
	
    /**
     * Adds a user entry and returns the number of tracked entries.
     */
	public final int addUser(String userName, String sessionID, String userAgent, String ip) {
        // userName is stored in localAddress and ip in hostName, which getUsers filters on.
        // sessionID and userAgent are not kept. Every call appends a new entry, so a repeated user
        // appears twice.
        IpAddresses client = new IpAddresses(this);
        client.localAddress = userName;
	    client.hostName = ip;
        client.lastUpdated = System.currentTimeMillis();
        this.users.add(client);
        return users.size();
	}

	
	public static WhoIsOnTracker getInstance() {
		if (instance == null)
			instance = new WhoIsOnTracker();
		return instance;
	}
	
	
	/**
	 * Purges entries that have not been updated in the last 10 minutes
	 */
	public final void purgeExpired(boolean closing) {
        // When closing is true, nothing is purged.
        if (closing)
            return;
        
        List tmpList = new Vector(300);
        // 600000 ms is 10 minutes. The test is strict, so an entry updated exactly at the limit is
        // dropped.
        long limit = System.currentTimeMillis() - 600000L;
        
        for (int ii=0; ii < users.size(); ii ++) {
            if (((IpAddresses) users.get(ii)).lastUpdated > limit)
                tmpList.add((IpAddresses) users.get(ii));
        }
        users.clear();
        // The list object is replaced, so a list returned earlier by getUsers(null) no longer sees
        // later adds or purges.
        users = tmpList;
	}

    
    public final String getTaskName() {
        return "Who Is On";
    }
    
    /**
     * Returns users logged onto a particular host, or all users when no host is given.
     * @param ip host to filter by; null or empty returns all users
     * @return the matching users
     */
	public final List getUsers(String ip) {
		// Returns the live internal list, not a copy.
		if (ip == null || ip.length() == 0)
			return users;
		
		List specifiedUsers = new ArrayList(50);
		
        for (int ii=0; ii < users.size(); ii ++) {
            // Exact, case-sensitive match. An entry added with a null ip throws
            // NullPointerException here.
            if (((IpAddresses) users.get(ii)).hostName.equals(ip))
        	    specifiedUsers.add((IpAddresses) users.get(ii));
        }
		return specifiedUsers;
	}
}
