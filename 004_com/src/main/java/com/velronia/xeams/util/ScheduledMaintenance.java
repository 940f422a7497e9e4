/*
 * Periodic maintenance task that registers itself with the shared TaskScheduler when the singleton
 * is first built. Each scheduled run refreshes the rules profiles. On nodes that are not cluster
 * slaves, every twelfth run also downloads a profile and applies any pending update.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

public class ScheduledMaintenance implements ScheduledTask
{
	private int	runCount;
	private static ScheduledMaintenance	INSTANCE		= null;

	private ScheduledMaintenance()
	{
		runCount = 0;
		TaskScheduler.getInstance().addTask(this);
		
		if ( System.currentTimeMillis() == 0 )
			startMaintenanceThread();
	}

	
	
	public static ScheduledMaintenance getInstance()
	{
		if ( INSTANCE == null )
			INSTANCE = new ScheduledMaintenance();
		
		return INSTANCE;
	}
	
	
	/**
	 * Starts a thread that runs the maintenance every ten seconds.
	 */
	private void startMaintenanceThread()
	{
		
		// Sleeps ten seconds before each run; an interrupt only cuts the sleep short and the loop
		// continues.
		Runnable r = new Runnable()
		{
			public void run()
			{
				while ( true )
				{
					try
					{
						Thread.sleep(10000);
					}
					catch ( InterruptedException ex)
					{
					}
					runMaintenance();
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}
	
	
	public void runMaintenance()
	{
		if ( AppConfig.getInstance().isChore() )
			new com.velronia.xeams.util.ProfileInitializer();

		// The profile is downloaded before any pending update is applied.
		new com.velronia.xeams.util.UpdateManager().downloadProfile();
		UpdateManager.applyPendingUpdate(false);
	}

	public String getScheduledTaskName()
	{
		return unnamed.h.k("");
	}

	public void runScheduledTask(boolean isCluster)
	{
		// Calls flagged as cluster runs do nothing.
		if ( isCluster ) return;
		
		try
		{
			// A failed refresh is logged and does not stop the rest of the run.
			UpdateManager.refreshRulesProfiles();
		}
		catch (Throwable e)
		{
			 LoggingFW.log(40000, this, unnamed.h.k("") + e.getClass().getName() + unnamed.h.k("") + e.getMessage() );
		}

		// Slaves return before the counter is incremented, so they never count runs or run
		// maintenance.
		if ( ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE )
			return;
		runCount++;
		// Maintenance happens on the 12th, 24th and every later multiple-of-12 call from a
		// non-slave node.
		if ( (runCount % 12) == 0 )
			runMaintenance();
	}

}
