/*
 * Caches the license type and the allowed user count in a singleton. update reads the type from
 * LicenseChecker and the count from the AppConfig key userCount (default Integer.MAX_VALUE). When
 * RenewalManager reports status 1, update raises the count to Integer.MAX_VALUE. The constructor
 * and resetLic both run update.
 */
package com.velronia.wefmanager.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;

public class LicBean {
	
	private int licType = -1;
	private int userCount = Integer.MAX_VALUE;
	private static LicBean instance = null;

	public int getUserCount() {
		return userCount;
	}

	/**
	 * Only a greater-or-equal check is made, so trial (100) counts as enterprise or higher here
	 * and in isProOrHigher.
	 */
	public boolean isEntOrHigher() {
		if (licType >= 3) return true;
		return false;
	}

	public void update() {
		licType = (new LicenseChecker()).getLicenseStatus(true);
		userCount = AppConfig.getInstance().getIntValue("userCount", Integer.MAX_VALUE);
        RenewalManager rm = new RenewalManager();
        if (rm.getLicenseStatus() == 1) {
        	userCount = Integer.MAX_VALUE;
        }
	}

	public static LicBean getInstance () {
		if (instance == null) {
			instance = new LicBean ();
		}
		return instance;
	}

	/**
	 * -1 marks a type that was never loaded; the constructor has already run update, so this is a
	 * fallback.
	 */
	public int getLicType () {
		if (licType == -1) {
			update ();
		}

		return licType;
	}	
	
	public boolean isProOrHigher () {
		if (licType >= 2) return true;
		return false;
	}
	
	private LicBean () {
		update ();
	}

	public void resetLic() {
		update ();
	}
	
	public static final byte LC_PERSONAL = 1;
	public static final byte LC_PRO = 2;
	public static final byte LC_ENT = 3;
	public static final byte LC_NONE = 0;
	public static final byte LC_TRIAL = 100;

}
