/*
 * Runs as a scheduled task that starts a background pass sending each user's pending notification
 * report, then the due distribution list reports. A running flag and the last start time keep one
 * pass going at a time, unless the previous one has outlived a timeout read from a system
 * property.
 */
package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.rulesengine.reports.ReadyStateHolder;

import java.util.List;

public class UserSyncTask implements ScheduledTask {

	/**
	 * Registering in the constructor means the task joins the scheduler the first time getInstance
	 * is called.
	 */
	private UserSyncTask() {
		TaskScheduler.getInstance().addTask(this);
	}

	private static UserSyncTask instance = null;

	public static UserSyncTask getInstance() {
		if (instance == null) {
			instance = new UserSyncTask();
		}
		return instance;
	}

	/**
	 * Sends pending notification reports to all users, then runs the due distribution list reports.
	 */
	final void sendPendingNotifications() {

		long startTime = System.currentTimeMillis();

		List<User> list = UserRepository.getInstance().getAllUsers();
		int totalNotificationsSent = 0;
		ReadyStateHolder rsh = null;

		String rsMesg = "";
		if (ReadyStateHolder.isEnabled()) {
			rsMesg = unnamed.h.k("");
		}
		LoggingFW.log(10000, "", unnamed.h.k("") + rsMesg);

		boolean useRSH = false;
		// Only a cluster master with ready-state holding enabled gets a holder; elsewhere every
		// user receives null.
		if ((ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_MASTER) && ReadyStateHolder.isEnabled()) {
			useRSH = true;
			rsh = new ReadyStateHolder();
		}

		// The size is checked at the top of each iteration, so an empty list exits straight away.
		for (int i = 0;; i++) {

			if (i >= list.size()) {
				break;
			}
			String userid = list.get(i).email;
			if (list.get(i).sendNotificationReportIfRequired(rsh)) {
				totalNotificationsSent++;
			}
			if (useRSH && rsh.getReadyState() != ReadyStateHolder.ReadyState.RS_READY) {
				LoggingFW.log(10000, this, unnamed.h.k("") + userid + unnamed.h.k("") + rsh.getReadyState());
			}
		}

		// Only when at least one notification went out
		if (totalNotificationsSent > 0) {
			UserRepository.getInstance().reload();
		}

		// Run distribution list reports...
		DistributionListRegistry.getInstance().sendDueReports();

		long endTime = System.currentTimeMillis();
		long diff = endTime - startTime;
		// 600000 ms is ten minutes; a slower pass is logged separately before the summary line.
		if (diff > 600000L) {
			LoggingFW.log(30000, this, unnamed.h.k("") + diff + unnamed.h.k(""));
		}

		LoggingFW.log(10000, "", unnamed.h.k("") + TGlob.formatTimeWithUnits(diff) + unnamed.h.k("") + totalNotificationsSent + rsMesg);

	}

	boolean running = false;
	private long lastRunTime;

	@Override
	public void runScheduledTask(boolean shutdown) {

		if (shutdown) {
			return;
		}

		// The value must parse as an int or parseInt throws NumberFormatException before any run
		// starts; with 30 the stale threshold is 60000 * 30 = 1,800,000 ms.
		final int timeoutInMinutes = Integer.parseInt(System.getProperty("", unnamed.h.k("")));
		if (running == true) {
			if (lastRunTime < (System.currentTimeMillis() - 60000L * timeoutInMinutes)) {
				LoggingFW.log(30000, this, unnamed.h.k(""));
				running = false;
			}
		}
		if (running == true) {
			LoggingFW.log(30000, this, unnamed.h.k("") + TGlob.formatDate(lastRunTime));
		} else {

			// Send the notifications on a separate thread
			Runnable sender = new Runnable() {
				public void run() {
					try {
						Thread.currentThread().setName(unnamed.h.k("") + System.currentTimeMillis());
						sendPendingNotifications();
					} catch (Throwable t1) {
						LoggingFW.log(40000, this, unnamed.h.k("") + t1.getMessage());
					}
					// Cleared after the pass even when it threw, since the catch above takes any
					// Throwable.
					running = false;
				}
			};

			// Set before the thread starts so the next scheduler tick already sees the pass as
			// running.
			lastRunTime = System.currentTimeMillis();
			running = true;
			Thread t1 = new Thread(sender);
			t1.start();

		}// if running
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.h.k("");
	}

}// End::UserSyncTask
