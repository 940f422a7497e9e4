package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.util.AdminMailer;

import java.util.Calendar;
import java.util.List;

public class AutoUserProvisioner implements ScheduledTask {

	private AutoUserProvisioner() {
		TaskScheduler.getInstance().addTask(this);
	}

	private String lastRunDate;

	private static AutoUserProvisioner instance = null;

	public static AutoUserProvisioner getInstance() {
		if (instance == null) {
			instance = new AutoUserProvisioner();
		}
		return instance;
	}

	/**
	 * Create users from recipient list for a specific profile id
	 * 
	 * @param profileId
	 */
	private void createUsersFor(int profileId) {
		int pastDays = TGlob.strToInt(System.getProperty("", unnamed.h.k("")), 5);
		String friendlyName = ProfileSelectorRegistry.getInstance().getFriendlyName(profileId);
		List<String> recipients = ReportsManager.getInstance().getCurrentCollector(profileId).getAllUserEmails(pastDays, "");

		// Remove those users which are already in the user repository
		for (int i = recipients.size() - 1; i >= 0; i--) {
			String email = recipients.get(i);
			User user = UserRepository.getInstance().resolveUser(email);
			if (user != null) {
				// Already a known user
				recipients.remove(i);
			} else if (DistributionListRegistry.getInstance().containsAlias(email) || MailingListManager.getInstance().isMailingList(email)) {
				// Is it a known distribution list?
				recipients.remove(i);
			}
		}

		if (recipients.size() == 0) {
			return; // No users need to be created.
		}

		StringBuffer out = new StringBuffer();
		String defaultPassword = System.getProperty("", unnamed.h.k("")); // Default password
		for (String email : recipients) {
			User usr = new User(email, defaultPassword, true);
			usr.guessProfileId();
			usr.setServerHostName(AppConfig.getInstance().getPreferredUrl());
			usr.activateUser();
			usr.setForcePasswordChange(true);

			UserRepository.getInstance().addUser( usr.getEmail(), usr);
			out.append(email).append("\r\n");
		}

		UserRepository.getInstance().reload();

		// Notify administrator...
		String subject = unnamed.h.k("") + friendlyName;
		String body = unnamed.h.k("") + out.toString();
		AdminMailer.getInstance().sendSimpleMail(subject, body);
	}

	boolean isAfterCutoff() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23); // After 11 PM. '23' represents 11 PM
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		if (System.currentTimeMillis() > cal.getTimeInMillis()) {
			return true;
		}
		return false;
	}

	public void provisionUsers() {

		// Check the default profile
		createUsersFor(1);

		// Check other profiles
		int arr[] = ProfileSelectorRegistry.getInstance().getProfileIds();
		for (int j = 0; j < arr.length; j++) {
			if (arr[j] != 0) {
				createUsersFor(arr[j]);
			}
		}// End::for about profile ids

	}// End::provisionUsers()
	
	@Override
	public String getScheduledTaskName() {
		return unnamed.h.k("");
	}

	@Override
	public void runScheduledTask(boolean shutdown) {

		if (shutdown == true) {
			return;
		}

		// Is feature enabled?
		if (AppConfig.getInstance().isConfigFlagUp(536870912L) == false) {
			return;
		}

		// Next, work only after cutoff time
		if (isAfterCutoff() == false) {
			return;
		}

		// Next, work only once a day
		String currentDate = TGlob.calculateDateString();
		if (lastRunDate != null) {
			if (lastRunDate.equals(currentDate) == true) {
				return;
			}
		}
		lastRunDate = currentDate;

		// Finally, run the check
		Runnable r1 = new Runnable() {
			public void run() {
				provisionUsers();
			}
		};
		(new Thread(r1)).start();
	}
}
