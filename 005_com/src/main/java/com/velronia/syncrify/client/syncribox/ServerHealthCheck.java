/*
 * Scheduled task that probes a server on the loopback address at the configured port, and asks
 * SyncAgent to run platform tasks when the probe cannot connect. getInstance creates one instance
 * lazily, and its constructor registers it with TaskScheduler, so the first getInstance call is
 * what schedules it.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.SocketClient;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.launcher.ServiceConfig;
import com.velronia.syncrify.client.launcher.SyncAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerHealthCheck implements ScheduledTask {

	private long lastCheckTime;
	private static ServerHealthCheck instance = null;

	public static ServerHealthCheck getInstance() {
		if (instance == null) {
			instance = new ServerHealthCheck();
		}
		return instance;
	}

	@Override
	public void runScheduledTask(boolean force) {

		// A forced run does nothing, so only regular scheduler runs perform the check.
		if (force)
			return;
		// 86400000 ms is 24 hours, so a check stamped within that window skips this run.
		if (lastCheckTime > System.currentTimeMillis() - 86400000L)
			return;
		
		try {
			ensureServerRunning();
			// The time is stamped only after ensureServerRunning returns, so a thrown failure
			// keeps the old time and the next run retries.
			lastCheckTime = System.currentTimeMillis();
		} catch (Throwable t) {
		}
	}

	private void ensureServerRunning() {
		if (isServerReachable()) {
			return;
		}
		SyncAgent.getInstance().runPlatformTasks();
	}

	private ServerHealthCheck() {
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.StringDecoder.xorDecode("");
	}

	private boolean isServerReachable() {

		SocketClient socketClient = new SocketClient();
		int port = ClientConfig.getInstance().getServerPort();
		String stamp = new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(DataDirManager.getInstance().getDataDir()).toString();
		try {
			// Any reply counts as reachable and is only logged, while an IOException such as a
			// refused connection yields false.
			String response = socketClient.sendLine(InetAddress.getLoopbackAddress(), port, stamp);
			LoggingFW.log(10000, this, response);
			return true;
		} catch (UnknownHostException e) {
			// Assume that server is reachable
			return true;
		} catch (IOException e) {
			// Connection failed. Probably server is not running
		}

		return false;
	}
}
