/*
 * A scheduled task that, once per day at most, sends a message ending in the data directory path
 * to the control port on the loopback address. If that send throws an IOException, it downloads
 * and applies the SYNCRIBOX_UPDATE update. The single instance adds itself to the Watchdog when it
 * is built, so the task only runs after getInstance has been called. Manual triggers are ignored,
 * and lastCheckTime moves forward only when a check completes without throwing.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.SocketClient2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.command.CommandConstants;
import com.velronia.syncrify.client.command.ServiceCommandHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

public class LoopbackWatchdog implements ScheduledTask {

	/**
	 * Built on the first getInstance call, and building it is what registers the task.
	 */
	private static LoopbackWatchdog instance = null;
	/**
	 * Stays zero until a check finishes, so the first scheduled run always passes the once-a-day
	 * test.
	 */
	private long lastCheckTime;

	private LoopbackWatchdog() {
		Watchdog.getInstance().addTask(this);
	}

	public static LoopbackWatchdog getInstance() {
		if (instance == null) {
			instance = new LoopbackWatchdog();
		}
		return instance;
	}

	private boolean pingLoopback() {
		SocketClient2 sc = new SocketClient2();
		int hostPort = ClientSettings2.getInstance().getControlPort();
		
		// The data directory path is appended to a decoded prefix to form the message.
		String message = StringDecoder.decode("") + DataDirectory.getInstance().getDataDir();
		
		try {
			// The send's reply is logged; a reply of any content counts as success.
			LoggingFW.log(10000, this, sc.send(InetAddress.getLoopbackAddress(), hostPort, message));
		} catch (UnknownHostException e) {
			// An unresolvable loopback address is not counted as a failed ping.
			return true;

		} catch (IOException e) {
			// Only an IOException from the send counts as a failed ping and leads to recovery.
			return false;
		}

		return true;
	}
	
	private void checkAndRecover() {
		boolean isStatusOK = pingLoopback();
		if (isStatusOK){
			return;
		}
		
		ServiceCommandHandler.downloadAndApplyUpdate(CommandConstants.SYNCRIBOX_UPDATE);
	}

	@Override
	public void runScheduledTask(boolean manualTrigger) {
		if (manualTrigger){
			// Manual runs never check, so only the watchdog's own schedule can start a check.
			return;
		}
		// Example: with the last check at time T, a run at T+23h is skipped because T >
		// now-86400000, and a run at T+25h goes ahead.
		if (lastCheckTime > System.currentTimeMillis() - 86400000){
			// Don't check more than once a day.
			// 86400000 ms = 1000 * 60 * 60 * 24 ms
			return;
		}
		
		try{
			checkAndRecover();
			// Recorded only after checkAndRecover returns normally, so a throw leaves the old time
			// and the next run tries again.
			lastCheckTime = System.currentTimeMillis();
		}catch (Throwable t){
			// DO NOT ALLOW THIS THREAD TO DIE FOR ANY REASON
		}
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
}
