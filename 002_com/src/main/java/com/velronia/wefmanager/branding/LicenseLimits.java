/*
 * Caches the current license level and user limit in a single instance that is created on first
 * use. reload asks LicenseChecker for the level and reads the user count from settings. It then
 * raises the limit to Integer.MAX_VALUE when LicenseRenewal reports license type 1. The
 * constructor and refresh both go through reload.
 */
package com.velronia.wefmanager.branding;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.renewal.LicenseRenewal;

public class LicenseLimits {

	public static final byte LEVEL_FREE = 0;
	public static final byte LEVEL_BASIC = 1;
	public static final byte LEVEL_PRO = 2;
	public static final byte LEVEL_ENTERPRISE = 3;
	public static final byte LEVEL_UNLIMITED = 100;
	
	/**
	 * -1 means not loaded; getLevel reloads when it sees this value.
	 */
	private int level = -1;
	private static LicenseLimits instance = null;
	/**
	 * Integer.MAX_VALUE means no user limit; it is also the default when the userCount setting is
	 * absent.
	 */
	private int userLimit = Integer.MAX_VALUE;
	
	private LicenseLimits() {
		reload();
	}

	/**
	 * The first call builds the instance, and its constructor runs reload, so a license check
	 * happens before anything is returned.
	 */
	public static LicenseLimits getInstance() {
		if( instance == null) {
			instance = new LicenseLimits();
		}
		return instance;
	}

	public void reload() {
		LicenseChecker checker = new LicenseChecker();
		level = checker.checkLicense(true);
		userLimit = SettingsRegistry.getInstance().getIntWithDefault("userCount", Integer.MAX_VALUE);

		//
		// License type 1 has no user limit
		//
		LicenseRenewal renewal = new LicenseRenewal();
		if( renewal.getLicenseType() == 1) {
			userLimit = Integer.MAX_VALUE;
			
		}
	}

	public int getLevel() {
		if( this.level == -1) {
			reload();
		}
		return this.level;
	}

	/**
	 * Reads the stored level without reloading; with level 2 this returns true, with -1 it returns
	 * false.
	 */
	public boolean hasAtLeastLevelTwo() {
		if( this.level >= 2) {
			return true;
		}
		return false;
	}

	public boolean hasAtLeastLevelThree() {
		if( this.level >= 3) {
			return true;
		}
		return false;
	}

	public int getUserLimit() {
		return userLimit;
	}

	public void refresh() {
		reload();
	}
}
