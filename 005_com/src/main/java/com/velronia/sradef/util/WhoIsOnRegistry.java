package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.handler.WhoIsOnDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
* Keeps track of recent visitors. Entries older than ten minutes are purged 
* by the task scheduler.
*/
public class WhoIsOnRegistry implements ScheduledTask {
	
	private List<WhoIsOnDisplayer.Visitor> items = new Vector<WhoIsOnDisplayer.Visitor>(100);
	
	private static WhoIsOnRegistry instance = null;
	
	private static String lock = "mymutex";
	
	private WhoIsOnRegistry () {
		TaskScheduler.getInstance().addTask(this);	
	}
	
	/**
	* Removes items that are older than ten minutes.
	*/
	private void purgeExpired() {		
		List<WhoIsOnDisplayer.Visitor> list = new Vector<WhoIsOnDisplayer.Visitor>(300);
		long exp = System.currentTimeMillis() - (1000 * 60 * 10);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).timestamp > exp) {
				list.add(items.get(i));
			}
		}
		items.clear();
		
		items = list;
	}
	
	public int registerVisitor(final String firstName, final String resource, final String referrer, final String uid) {
		WhoIsOnDisplayer.Visitor u = new WhoIsOnDisplayer.Visitor() {
			
			@Override
			public String getElapsedTime() {
				return CommonUtil.formatDuration(System.currentTimeMillis() - timestamp);
			}
			
			@Override
			public String getFormattedTime() {
				return CommonUtil.formatDatetime(timestamp);
			}
		};
		u.firstName = firstName;
		u.resource = resource;
		u.referrer = referrer;
		u.uid = uid;
		u.timestamp = System.currentTimeMillis();
		items.add(u);		
		return items.size();
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.xorDecode("");
	}

	/**
	* Called by the task scheduler. Does nothing when shutting down.
	*/
	@Override
	public void runScheduledTask(final boolean isShuttingDown) {
		if (isShuttingDown) {
			return;
		}
		
		purgeExpired();
	}
	
	public static WhoIsOnRegistry getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new WhoIsOnRegistry();
			}
			return instance;
		}
	}

	/**
	* Returns the items whose uid equals the given value, or all items if the value 
	* is null or empty. The search is case sensitive.
	*/
	public List<WhoIsOnDisplayer.Visitor> findByUser(final String uid) {
		if (uid == null || uid.length() == 0) {
			return items;
		}
		
		List<WhoIsOnDisplayer.Visitor> list = new ArrayList<WhoIsOnDisplayer.Visitor>(50);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uid.equals(uid)) {
				list.add(items.get(i));
			}
		}
		return list;
	}
}
