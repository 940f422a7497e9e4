package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.ActivityMonitor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ActivityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Keeps the recent activity of logged on users, one entry per session
 */
public class ActivityLog implements ActivityMonitor
{
	private List<ActivityHolder> entries = new ArrayList<ActivityHolder>(MAX_ENTRIES + 1);
	private static ActivityLog instance = null;
	private static final int MAX_ENTRIES = 10;

	private ActivityLog()
	{
	}

	/**
	 * Removes entries without activity in the last 10 minutes
	 */
	public void pruneStaleEntries()
	{
		// 10 minutes
		long maxAge = 10 * 60 * 1000;
		long cutoff = System.currentTimeMillis() - maxAge;
		
		for (int i = entries.size() - 1; i >= 0 ; i--)
		{
			ActivityHolder holder = entries.get(i);
			if (holder.getLastActivityAt() < cutoff)
				entries.remove(i);
		}
	}
	
	@Override
	public synchronized void logActivity(HttpServletRequest request,
			String ipAddr, String userId, String event, String data)
	{
		ActivityHolder holder = new ActivityHolder();
		holder.setData(data);
		holder.setEvent(event);
		holder.setIpAddress(ipAddr);
		holder.setLastActivityAt( System.currentTimeMillis() );
		holder.setSessionId(request.getSession().getId());
		holder.setUserId(userId);

		pruneStaleEntries();
		
		boolean newSession = true;
		// replace the entry of the same session, if there is one
		for (int i = 0; i < entries.size(); i++)
		{
			ActivityHolder ah = entries.get(i);
			if (ah.getSessionId().equals( holder.getSessionId()))
			{
				entries.set(i, holder);
				newSession = false;
				break;
			}			
		}
		if (newSession) entries.add(holder);
		
		// drop the entries beyond the limit from the end of the sorted list
		Collections.sort(entries);
			
		for(int i = entries.size() - 1; i > MAX_ENTRIES; )
		{
			LoggingFW.log(10000, this,
					unnamed.I.C("") + i);
			entries.remove(i--);
		}
	}

	public static ActivityLog getInstance()
	{
		if (instance == null)
			instance = new ActivityLog();
		return instance;
	}
	
	public List<ActivityHolder> getEntries()
	{
		return entries;
	}
	
	
	
}
