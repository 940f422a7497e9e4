package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.rulesengine.reports.ReadyStateHolder;

import java.util.List;

import unnamed.StringDecoder;

/**
 * This class runs at regular intervals and looks thru the users to see which of them are due to receive a
 * notification report.
 */
public class NotificationScheduler implements ScheduledTask {
	private long lastStartTime;
	private static NotificationScheduler instance = null;
	boolean running = false;

	public static NotificationScheduler getInstance() {
		if (instance == null) {
			instance = new NotificationScheduler();
		}
		return instance;
	}

	/**
	 * Scans all the users and sends the ones that are ready for notification today
	 */
	final void sendNotificationReports() {
		long start = System.currentTimeMillis();
		List<User> users = UserRepository.getInstance().getAllUsers();
		int sentCount = 0;
		ReadyStateHolder historyGenerator = null;
		String flags = ReadyStateHolder.isEnabled() ? StringDecoder.decode("")// stds-disable-line
				: "";// stds-disable-line

		LoggingFW.log(10000, "", StringDecoder.decode("") + flags);// stds-disable-line
		boolean trackTime = false;

		// create report generator only on the cluster master when reporting is enabled
		if (ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_MASTER
				&& ReadyStateHolder.isEnabled()) {
			historyGenerator = new ReadyStateHolder();
			trackTime = true;
		}

		for (int i = 0; i < users.size(); i++) {
			String user = users.get(i).email;
			if (users.get(i).sendNotificationReportIfRequired(historyGenerator)) {
				sentCount++;
			}

			if (trackTime && historyGenerator.getReadyState() != ReadyStateHolder.ReadyState.RS_READY) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + user
						+ StringDecoder.decode("") + historyGenerator.getReadyState());// stds-disable-line
			}
		}

		// Save the users if any report was sent
		if (sentCount > 0) {
			UserRepository.getInstance().reload();
		}
		long end = System.currentTimeMillis();
		long diff = end - start;
		if (diff > 600000L) // log it as a warn if more than 10 minutes
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + diff + StringDecoder.decode(""));// stds-disable-line
		}
		LoggingFW.log(10000, "", StringDecoder.decode("")
				+ TGlob.formatTimeWithUnits(diff) + StringDecoder.decode("") + sentCount + flags);// stds-disable-line
	}

	@Override
	public void runScheduledTask(boolean skipNext) {
		if (skipNext) {
			return;
		}
		int timeoutCheckInMin = //
		Integer.parseInt(System.getProperty("", StringDecoder.decode("")));// stds-disable-line
		if (running && lastStartTime < System.currentTimeMillis() - (60000L * timeoutCheckInMin)) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));// stds-disable-line
			running = false;
		}

		if (running) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + TGlob.formatDate(lastStartTime));// stds-disable-line
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setName(StringDecoder.decode("") + System.currentTimeMillis());// stds-disable-line
					sendNotificationReports();
				} catch (Throwable t) {
					LoggingFW.log(40000, this,
							StringDecoder.decode("") + t.getMessage());// stds-disable-line
				}
				running = false;
			}
		};
		lastStartTime = System.currentTimeMillis();
		running = true;
		new Thread(r).start();// stds-disable-line
	}

	private NotificationScheduler() {
		TaskScheduler.getInstance().register(this);
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

}
