package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The schedule of a profile on a Mac, which the client's own scheduler runs: once a day on some days of the week
 * (type 1) or every so many minutes (type 2). Kept in a file of its own in the client's data folder. Written from
 * its callers (the Mac scheduler dialog).
 */
public class ScheduleSettings {

	private final String profileName;
	private final Properties values = new Properties();

	public ScheduleSettings(String profileName) {
		this.profileName = profileName;
	}

	private File getFile() {
		return new File(DataDirManager.getInstance().getDataDir(), profileName + ".schedule");
	}

	/** @return whether the profile has a schedule */
	public boolean load() {
		try (InputStream in = new FileInputStream(getFile())) {
			values.load(in);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(getFile())) {
			values.store(out, profileName);
		} catch (IOException e) {
			LoggingFW.log(40000, this, getFile() + ": " + e.getMessage());
		}
	}

	private int get(String key) {
		try {
			return Integer.parseInt(values.getProperty(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getScheduleType() {
		return get("type");
	}

	public void setScheduleType(int type) {
		values.setProperty("type", "" + type);
	}

	public int getHour() {
		return get("hour");
	}

	public void setHour(String hour) {
		values.setProperty("hour", hour);
	}

	/** @return the minute of the hour of a daily run, or the minutes between two runs */
	public int getMinuteOrInterval() {
		return get("minute");
	}

	public void setMinuteOrInterval(String minute) {
		values.setProperty("minute", minute);
	}

	/** @return the days of the week of a daily run, a bit for each from Sunday (1) to Saturday (64) */
	public int getDays() {
		return get("days");
	}

	public void setDays(String days) {
		values.setProperty("days", days);
	}

	/** @return whether the profile has a schedule */
	public boolean exists() {
		return getFile().isFile();
	}

	/** @return the time of a daily run, as hh:mm */
	public String getTime() {
		return String.format("%02d:%02d", getHour(), getMinuteOrInterval());
	}

	/** Writes the schedule into the profile, whose runs the client's scheduler starts */
	public void apply() {
		BackupProfile profile = new BackupProfile(profileName);
		if (new MacSchedulerDialog().saveScheduleToProfile(profile)) {
			profile.save(true);
		}
	}
}
