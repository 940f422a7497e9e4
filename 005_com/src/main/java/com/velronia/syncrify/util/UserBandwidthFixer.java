package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Raises the bandwidth of users whose configured bandwidth is below the minimum
 */
public class UserBandwidthFixer {
	
	/** 
	 * Minimum bandwidth in KB/s that a user with a limited bandwidth gets
	 */
	private static int minimumBandwidth = Integer.parseInt(System.getProperty("minimum.bandwidth.for.users", unnamed.F.c("")));;
	
	public List<String> fixSmallBandwidthUsers () {
		List<String> result = new ArrayList<String>();
		
		UserManagerFactory umf = UserManagerFactory.getInstance();
		UserManager um = umf.createUserManager();
		
		List<UserBean> users = um.getAllUsers();
		if (users == null) {
			return result;
		}
		
		Iterator<UserBean> it = users.iterator();
		while (it.hasNext()) {
			UserBean user =it.next();
			
			if (fixBandwidth (user)) {
				result.add(user.getLogin());
				
				um.fetchUserHolder(user.getLogin(), null).setRequiredBandwidthInKBPS(user.getBandwidth());
			}
		}
		
		if (result.size() > 0) {
			um.save();
			notifyUsers (result);
		}
		
		return result;
	}
		
	/**
	 * Fixes the bandwidth on a separate thread after a short delay
	 */
	public void fixBandwidthAsync () {
		Runnable run = new Runnable () {
			public void run() {				
				CommonUtil.sleep(4000);
				fixSmallBandwidthUsers();
			}			
		};
		Thread th = new Thread (run);
		th.start();
	}	
		
		
	public static boolean isAutoFixEnabled () {
		return System.getProperty("auto.fix.small.bandwidth", unnamed.F.c("")).equals(unnamed.F.c(""));
	}
	
	public static int getMinimumBandwidth () {
		return minimumBandwidth;
	}

	/**
	 * Apply the bandwidth fix and return true if the bandwidth of this user is changed
	 */
	public boolean fixBandwidth (UserBean user) {
		if (isAutoFixEnabled() && user.getBandwidth() > 0) {
			if (user.getBandwidth() < minimumBandwidth) {
				user.setBandwidth(minimumBandwidth);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports the logins of the users whose bandwidth has been modified
	 * 
	 * @param userlLoginIDs user login IDs
	 */
	private void notifyUsers (List<String> userlLoginIDs) {
		ReportSender.getInstance().sendAlert(userlLoginIDs);
	}
	
}
