/*
 * Keeps one lazily built donation flag. A positive configured donate value fetches the status once
 * at construction; otherwise the instance is registered with the task scheduler, whose
 * runScheduledTask calls fetch it, and the flag stays false until the first run.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.UrlFetcher;

import unnamed.StringDecoder;

public class DonationChecker implements ScheduledTask {
	private static DonationChecker instance = null;
	private boolean donated;
	
	private DonationChecker(){
		donated = false;
		if (AppConfig.getInstance().getDonate() > 0){
			loadDonationStatus();
		} else {
			TaskScheduler.getInstance().addTask(this);
		}
	}
	
	public boolean isDonated() {
		return donated;
	}

	public static DonationChecker getInstance(){
		if (instance == null){
			instance = new DonationChecker();
		}
		return instance;
	}
	
	private void loadDonationStatus(){
		String result = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode(""));
		// A failed or empty fetch leaves the previous flag value unchanged.
		if (result == null || result.length() == 0){
			return;
		}
		// Trimming and ignoring case mean surrounding whitespace and letter case in the response
		// do not affect the match.
		donated = result.trim().equalsIgnoreCase(StringDecoder.decode(""));
	}

	/**
	 * Reloads the donation status unless the system is shutting down
	 */
	@Override
	public void runScheduledTask(boolean shutdown) {
		if (shutdown){
			return;
		}
		loadDonationStatus();
	}

	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
}
