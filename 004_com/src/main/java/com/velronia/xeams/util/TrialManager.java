package com.velronia.xeams.util;

import com.velronia.commons.util.LicenseKey;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.util.prefs.Preferences;

/**
 * Keeps the install date in a preference field and derives the trial expiry
 * date from it.
 */
public class TrialManager
{
	private void updateExpiry()
	{
		if (!LicenseManager2.getInstance().isTrial())
			return;

		long savedConfigDate = AppConfig.getInstance().getCd();
		long trialInstallDate = getInstallTime();

		if (savedConfigDate == 0)
		{
			// This is the time of the first run of this version
			AppConfig.getInstance().setCd( System.currentTimeMillis() );
			AppConfig.getInstance().saveConfig();
		}

		if (savedConfigDate > trialInstallDate) // <-- savedConfig date needs to be before or equal to install time
		{
			savedConfigDate = trialInstallDate;
			AppConfig.getInstance().setCd( savedConfigDate );	// so update the environment
			AppConfig.getInstance().saveConfig();
		}

		long trialExpirationDate = trialInstallDate + 1000L * 60 * 60 * 24 * 90; // install date + 90 days
		LicenseKey.expiryOverride = trialExpirationDate;
	}

	private long getInstallTime()
	{
		Preferences prefs = Preferences.userRoot();
		String time =  prefs.get(unnamed.h.k(""), "");
		String nowAsString = System.currentTimeMillis()+"";
		try
		{
			if (time == null || time.equals("")) 
			{
				prefs.put(unnamed.h.k(""), nowAsString );
				return Long.parseLong(nowAsString);
			}
			else
			{
				return Long.parseLong(time);
			}
		} 
		catch (Exception e) 
		{
			return System.currentTimeMillis();
		}
	}

	public TrialManager()
	{ 
		try
		{
			updateExpiry();
		} 
		catch (Exception e)
		{
			LoggingFW.log(40000, this, unnamed.h.k("")+e.getMessage());
		}
	}

	/**
	 * Moves the install date to the given number of days before now.
	 */
	public void shiftInstallDate(int daysInPast)
	{ 
		try
		{
			long shiftedTime = System.currentTimeMillis() - daysInPast * 1000L * 60 * 60 * 24;
			Preferences prefs = Preferences.userRoot();
			prefs.put(unnamed.h.k(""), shiftedTime+"");

			AppConfig.getInstance().setCd(shiftedTime);
			AppConfig.getInstance().saveConfig();
		} 
		catch (Exception e)
		{
			LoggingFW.log (40000, this, unnamed.h.k(""));
		}
	}

	public void resetInstallDate()
	{
		shiftInstallDate( 0 );
	}
}
