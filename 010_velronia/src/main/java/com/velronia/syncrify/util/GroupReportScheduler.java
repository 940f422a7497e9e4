package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.ServerController;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class looks after users' group settings and sends email reports to
 * managers at the preset time. It will read information from UserGroupBean objects and 
 * act accordingly.
 * </p>
 * 
 */
public class GroupReportScheduler {

	/** An empty string */
	private static final String EMPTY_TEXT = "";
	
	/** Singleton */
	private static GroupReportScheduler instance = null;

	/** Keeps the timestamp of when a report was last sent for a particular group. The key is
	 * the group's ID
	 */
	private Map<Integer, GroupSchedule> groupStates = new HashMap<Integer, GroupSchedule>(); ;

	/**
	 * <p>Runs every minute and goes through the entire list of groups that have a reporting time. 
	 * Each such group is checked whether its report is due.
	 */
	protected void pollGroups() {

		//noinspection InfiniteLoopStatement
		while (true) {
			CommonUtil.sleepMillis(60000);
			try {
				// Skip this round when the license state is 1
				if (BackupScheduler.getInstance().getLicenseState() == 1){
					continue;
				}

				List<UserGroupBean> list = UserManagerFactory.getInstance().createUserGroupManager().getUserGroupHolders(false);
				for (Object object : list) {
					UserGroupBean group = (UserGroupBean) object;
					String rep = group.getRepTime();
					
					if (rep == null || rep.length() != 4) {
						continue;
					}
					
					processGroup(group);
				}
			} catch (Throwable t) {
					LoggingFW.log(40000, this, new StringBuilder(unnamed.G.L("")).append(t.getClass().getName()).append(unnamed.G.L("")).append(t.getMessage()).toString());
			}
		}
	}

	/**
	 * <p>Compares reporting time of the group with current time. If current time happens to be 
	 * past the time in the group bean, then an email is sent to the managers of that
	 * particular group.
	 * @param group The group to be processed
	 */
	private void processGroup(UserGroupBean group) {
		
		LoggingFW.log(10000, "", new StringBuilder(unnamed.G.L("")).append(group.getGroupId())
                .append(unnamed.G.L("")).append(group.getGroupName()).append(unnamed.G.L("")).toString());
		// Retrieve the information for the group.
		GroupSchedule gSch = groupStates.get(group.getGroupId());
		
		// Must be a group that was added, insert it
		if (gSch == null) {
			gSch = new GroupSchedule(this, group.getGroupId());
			groupStates.put(group.getGroupId(), gSch);
		}
		
		String reptime = group.getRepTime();
		
		long repTimeMillis = CommonUtil.parseRepTimeMillis(reptime) ;
		if (repTimeMillis == 0) {
			LoggingFW.log(30000, this,  new StringBuilder(unnamed.G.L("")).append(group.getGroupId()).append(unnamed.G.L("")).append(reptime).append(unnamed.G.L("")).toString()) ;
			return ;
		}
		
		// If the reporting time is before the server start time, skip it
		if (repTimeMillis < ServerController.getInstance().getStartTime()) {
			LoggingFW.log(10000,   "", new StringBuilder(unnamed.G.L("")).append(CommonUtil.formatTime(repTimeMillis)).append(unnamed.G.L("")).toString()) ;
			return;
		}

		// Current is past report time and we haven't sent it out yet.
		if (repTimeMillis < System.currentTimeMillis() && gSch.lastSentTime < repTimeMillis) {
			LoggingFW.log(10000, "", new StringBuilder(unnamed.G.L("")).append(group.getMgrEmail()).toString()) ;
			(new DailyMaintenanceTask()).sendReportEmail(group.getGroupId(), group.getMgrEmail()) ;
			gSch.lastSentTime = System.currentTimeMillis();
			LoggingFW.log(10000, "", new StringBuilder(unnamed.G.L("")).append(group.getMgrEmail()).toString()) ;
		}
	}

	/**
	 * Starts the polling thread to process schedule
	 */
	private GroupReportScheduler() {

		// Start the background scheduler
		Runnable r = new Runnable(){
			@Override
			public void run() {
				LoggingFW.log(10000, "", unnamed.G.L("") );
				Thread.currentThread().setName(unnamed.G.L("")) ;
				pollGroups() ;
			}
		};
		
		// Start the thread
		Thread thr = new Thread(r);
		thr.start();
	}

	/** 
	 * Returns the singleton instance, creating it if needed.
	 */
	public static GroupReportScheduler getInstance(){
		if (instance==null){
			instance = new GroupReportScheduler();
		}

		return instance;
	}
}
