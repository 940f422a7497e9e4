package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * Produces reports on demand and sends a copy to the appropriate managers.
 *
 */
public class OnDemandReporter
{
	private static OnDemandReporter instance = null;
	private Map<Integer, GroupReportState> reportStates = new HashMap<Integer, GroupReportState>();
	private static final String logTag = "OnDemandReporter";
	private OnDemandReporter()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				LoggingFW.log(10000,logTag, unnamed.F.c(""));
				Thread.currentThread().setName(unnamed.F.c(""));
				runReportLoop();
			}
		};
		(new Thread(r)).start();
	}
	
	/**
	 * Loops forever. Every minute it checks all groups to see if their respective reports are due for today.
	 * If it is ready and the report has not been sent yet then it sends the report.
	 */
	protected void runReportLoop()
	{
		for (;;)
		{
			CommonUtil.sleep(60 * 1000);
			try
			{
				if ( BackupManager.getInstance().getLicenseState() == 1 )
					continue;

				List<UserGroupBean> groups = UserManagerFactory.getInstance().createUserGroupManager().getUserGroupHolders(false);
				Iterator<UserGroupBean> it = groups.iterator();
				while (it.hasNext())
				{
					UserGroupBean ugh = it.next();
					if (ugh.getRepTime() != null)
					{
						if ( ugh.getRepTime().length() != 4) 
							continue;
						
						sendScheduledReport(ugh);
					}
				}
			}
			catch (Throwable t)
			{
				LoggingFW.log(40000, this, unnamed.F.c("")+t.getClass().getName()+unnamed.F.c("")+t.getMessage());
			}
		}
	}
	private void sendScheduledReport(UserGroupBean ugh)
	{
		LoggingFW.log(10000, logTag, unnamed.F.c("") + ugh.getGroupId()+unnamed.F.c("")+ugh.getGroupName()+unnamed.F.c(""));
		GroupReportState grs = reportStates.get(ugh.getGroupId());
		if (grs == null)
		{
			grs = new GroupReportState(this,ugh.getGroupId());
			reportStates.put(ugh.getGroupId(), grs);
		}
		
		// Parse the given report time and create epoch time, for comparison. If that time is still in the past then it means
		// the report is due for today.
		String repTime = ugh.getRepTime();
		long goalTime = CommonUtil.parseHourMinuteMillis(repTime);
		if (goalTime == 0L)
		{
			LoggingFW.log(30000, this, unnamed.F.c("") + ugh.getGroupId()+unnamed.F.c("") + repTime +unnamed.F.c(""));  
			return;
		}
		
		if (goalTime < ShutdownManager.getInstance().getStartTime()) 
		{
			// The time has passed already (when server started up), do nothing until tomorrow comes around
			LoggingFW.log(10000, logTag, unnamed.F.c("") + CommonUtil.formatTime(goalTime) +unnamed.F.c(""));
			return;
		}

		if (goalTime < System.currentTimeMillis() && grs.lastSentTime < goalTime) // Time is here, and the report for today has not been sent yet
		{
			LoggingFW.log(10000, logTag, unnamed.F.c("") + ugh.getMgrEmail());
			DailyReportTask utility = new DailyReportTask();
			utility.sendReportEmail(ugh.getGroupId(),ugh.getMgrEmail());
			grs.lastSentTime = System.currentTimeMillis(); 
			LoggingFW.log(10000, logTag, unnamed.F.c("") + ugh.getMgrEmail());
		}
	}
	public static OnDemandReporter getInstance()
	{
		if (instance == null)
			instance = new OnDemandReporter();
		return instance;
	}
}
