/*
 * Raises user bandwidths that are positive but below a floor taken from the
 * minimum.bandwidth.for.users system property. fixSmallBandwidths loads every user from a new
 * UserManager and lets fixBandwidth adjust each bean. It copies each new value onto that user's
 * holder, then saves once and reports the changed logins. scheduleFix runs the same pass on a new
 * thread after a four-second pause. Whether anything changes depends on auto.fix.small.bandwidth,
 * which is read again on each check.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class BandwidthFixer {

	private void persistFixedUsers(List<String> fixedUserIDs) {
		AlertNotifier.getInstance().sendReport(fixedUserIDs); 	
	}

	/**
	 * Parsed once at class load; a non-numeric value makes class initialization fail with
	 * NumberFormatException.
	 */
	private static int minimumBandwidth = Integer.parseInt(System.getProperty("minimum.bandwidth.for.users", StringDecoder.decode("")));

	public static int getMinimumBandwidth() {
		return minimumBandwidth;
	}

	/**
	 * Raises the bandwidth of every user whose positive bandwidth is below the defined minimum to that minimum, then saves and reports the changed users.
	 * */
	public List<String> fixSmallBandwidths() {
		List<String> fixedUserIDs = new ArrayList<String>();

		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		List<UserBean> allUsers = userManager.getAllUsers();
		if (allUsers == null) {
			return fixedUserIDs;
		}

		for (UserBean user: allUsers) {
			if (this.fixBandwidth(user)) {
				fixedUserIDs.add(user.getLogin());
				userManager.fetchUserHolder(user.getLogin(), null).setRequiredBandwidthInKBPS(user.getBandwidth());
			}
		}

		if (fixedUserIDs.size() > 0) {
			userManager.save();
			this.persistFixedUsers(fixedUserIDs);
		}
		return fixedUserIDs;
	}

	public static boolean isAutoFixEnabled() {
		String value = System.getProperty("auto.fix.small.bandwidth", StringDecoder.decode(""));
		return (value.equals(StringDecoder.decode("")));
	}

	public void scheduleFix() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				FileUtil.pause(4*1000);
				fixSmallBandwidths();
			}
		};
		new Thread(runnable).start();
	}

	public boolean fixBandwidth(UserBean aUser) {
		if (BandwidthFixer.isAutoFixEnabled() == false) {
			return false;
		}

		// Zero or negative bandwidth is left as is; e.g. with minimum 100, 0 stays 0, 50 becomes
		// 100 and returns true, and 150 returns false.
		if (aUser.getBandwidth() <= 0) {
			return false;
		}

		if (aUser.getBandwidth() < minimumBandwidth) {
			aUser.setBandwidth(minimumBandwidth);
			return true;
		}
		return false;
	}
}
