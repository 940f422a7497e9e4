/*
 * Counts hits per lowercased user name in 24 hour-of-day buckets and sends an alert when a user's
 * count for the current hour goes above the configured threshold. recordHit creates each user's
 * HourlyCounter on first use in the shared userCounters table, increments it, and passes any
 * overflow to sendAlertAsync. sendAlertAsync runs sendAlert on a new thread. Alerts and summaries
 * share lastAlertTime, so once one is sent, others are dropped for an hour. The read methods look
 * up the same table without changing it.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AuthUserSummaryBean;
import com.velronia.xeams.config.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AuthUserRateMonitor {

	/**
	 * Maps a user name to its counter; recordHit stores keys lowercased, and the table is null
	 * until init runs.
	 */
	private Hashtable<String, HourlyCounter> userCounters = null;
	
	/**
	 * Millisecond time of the last alert or summary; it starts at 0, so the first one is never
	 * held back.
	 */
	private long lastAlertTime;

	private static AuthUserRateMonitor instance = null;
	/**
	 * Set once when the class loads; HourlyCounter stamps each bucket with the whole minutes
	 * elapsed since then.
	 */
	private static final long startTime = System.currentTimeMillis();

	public void recordHit(String userName) {

		if (userName == null || userName.trim().length() == 0) {
			return;
		}
		// Lowercasing makes "Bob" and "bob" share one counter.
		userName = userName.toLowerCase();
		HourlyCounter hc;
		if ((hc = this.userCounters.get(userName)) == null) {
			hc = new HourlyCounter();
			this.userCounters.put(userName, hc);
		}
		int count;
		// With a threshold of 100, the 101st hit in the current hour returns 101 and alerts, as
		// does every later hit that hour; sendAlertAsync then throttles them.
		if ((count = hc.increment()) > AppConfig.getInstance().getAuthUserMessageThreshold()) {
			this.sendAlertAsync(userName, count);
		}
	}

	public int getTotalCount(String userName) {

		// A bucket is only cleared on its next increment, so the sum can include counts left from
		// earlier days.
		int hourlyCounts[][] = this.getHourlyCounts(userName);
		int max = 0;
		for (int i = 0; i < 24; ++i) {
			max += hourlyCounts[i][HourlyCounter.INDEX_COUNT];
		}
		return max;
	}

	public int getCurrentHourCount(String userName) {

		if (userName == null || userName.trim().length() == 0) {
			return 0;
		}
		userName = userName.toLowerCase();
		HourlyCounter hc;
		if ((hc = this.userCounters.get(userName)) == null) {
			return 0;
		}
		return hc.getCurrentCount();
	}

	public int[][] getHourlyCounts(String userName) {

		// Blank names get a fresh all-zero 24x2 array.
		int hourlyCounts[][] = new int[24][2];

		if (userName == null || userName.trim().length() == 0) {
			return hourlyCounts;
		}
		HourlyCounter hc;
		// The name is looked up as given, without lowercasing; an unknown user gets a new
		// counter's zeros, which is not stored.
		if ((hc = this.userCounters.get(userName)) == null) {
			hc = new HourlyCounter();
		}
		// Returns the counter's own array, so callers see later increments.
		return hc.counts;
	}

	private AuthUserRateMonitor() {

		this.init();
	}

	public static AuthUserRateMonitor getInstance() {

		if (instance == null) {
			instance = new AuthUserRateMonitor();
		}
		return instance;
	}

	/**
	 * Replaces the table, dropping every existing counter.
	 */
	public void init() {
		this.userCounters = new Hashtable<String, HourlyCounter>();
	}

	protected void sendAlert(String userName, int count) {

		// A threshold of zero or below turns alert mail off.
		if (AppConfig.getInstance().getAuthUserMessageThreshold() <= 0) {
			return;
		}
		// Setting this before sending makes the hour-long hold in sendAlertAsync and
		// sendSummaryAsync start now.
		this.lastAlertTime = System.currentTimeMillis();
		AlertDispatcher ad = new AlertDispatcher();
		String msg = AlertDispatcher.buildReportHeader() + unnamed.h.k("") + userName + unnamed.h.k("") +
				AppConfig.getInstance().getAuthUserMessageThreshold() + unnamed.h.k("") +
				userName + unnamed.h.k("") + count + unnamed.h.k("");
		ad.sendMessage(unnamed.h.k(""), msg);
	}

	private void sendAlertAsync(final String userName, final int count) {
		// 60*60*1000 is one hour in milliseconds: after an alert at 10:00, one at 10:30 is only
		// logged, while one at 11:01 is sent. The stamp is set later, by sendAlert on the new
		// thread.
		if (this.lastAlertTime > System.currentTimeMillis() - 60*60*1000) {
			LoggingFW.log(20000, this, unnamed.h.k(""));
			return;
		} else {
			LoggingFW.log(30000, this, unnamed.h.k("") + userName + unnamed.h.k("") + count);
			Runnable r = new Runnable() {
				public void run() {
					AuthUserRateMonitor.this.sendAlert(userName, count);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}
	
	public void sendSummaryAsync(String content) {
		if (this.lastAlertTime > System.currentTimeMillis() - 60*60*1000) {
			LoggingFW.log(20000, this, unnamed.h.k(""));
			return;
		} else {
			// The summary stamps the time at once, before its thread starts.
			this.lastAlertTime = System.currentTimeMillis();
			final AlertDispatcher ad = new AlertDispatcher();
			final String msg = AlertDispatcher.buildReportHeader() + unnamed.h.k("") + content + unnamed.h.k("") +
					AppConfig.getInstance().getAuthUserMessageThreshold() + unnamed.h.k("");
			Runnable r = new Runnable() {
				public void run() {
					ad.sendMessage(unnamed.h.k(""), msg);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	public String getHourlyDetails(String userName) {
		HourlyCounter hc;
		// Unknown users give an empty string instead of zero lines.
		if ((hc = this.userCounters.get(userName)) == null) {
			return "";
		}
		return hc.describe();
	}

	public String getDetails(String userName) {

		if (userName == null || userName.trim().length() == 0) {
			return "";
		}
		HourlyCounter hc;
		if ((hc = this.userCounters.get(userName)) == null) {
			// An unknown user gives the zero-filled lines of a fresh, unstored counter.
			hc = new HourlyCounter();
		}
		return hc.describe();
	}

	public List<AuthUserSummaryBean> getSummaries(boolean details) {
		List<AuthUserSummaryBean> summaries = new ArrayList<>();
		Enumeration<String> en = this.userCounters.keys();
		while(en.hasMoreElements()) {
			String uid = en.nextElement();
			AuthUserSummaryBean bean = new AuthUserSummaryBean();
			bean.setUid(uid);
			bean.setMessageCount(this.getTotalCount(uid));
			if (details) {
				bean.setDetails(this.getHourlyDetails(uid));
			}
			summaries.add(bean);
		}
		return summaries;
	}

	private static class HourlyCounter {
		
		public HourlyCounter() {
		}

		// per hour of day: [count, minutes since start at last update]
		int[][] counts = new int[24][2];

		/**
		 * Returns 0-23 in the default time zone and is used as the bucket index.
		 */
		int currentHour() {
			return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		}

		int getCurrentCount() {
			int hour = -1;
			try {
				hour = this.currentHour();
				return this.counts[hour][INDEX_COUNT];
			} catch (Exception e) {
				LoggingFW.log(30000, this, unnamed.h.k("") + hour + unnamed.h.k("") + e.getMessage());
				return 0;
			}
		}

		int increment() {
			return this.increment(this.currentHour());
		}

		/**
		 * A bucket older than 60 minutes is restarted. For example, hour 9 last stamped at minute
		 * 100 with count 5, hit again next day at minute 1540: the age is 1440, so the count
		 * resets to 0 and then becomes 1. Within the same hour the age is at most about 59, so
		 * counting goes on.
		 */
		private int increment(int hour) {
			int minutes = (int) ((System.currentTimeMillis() - startTime) / 60000);
			int ageInMinutes = minutes - this.counts[hour][INDEX_MINUTES];
			if (ageInMinutes > 60) {
				this.counts[hour][INDEX_COUNT] = 0;
			}
			this.counts[hour][INDEX_COUNT] += 1;
			this.counts[hour][INDEX_MINUTES] = minutes;
			return this.counts[hour][INDEX_COUNT];
		}

		static final int INDEX_COUNT = 0;
		static final int INDEX_MINUTES = 1;

		/**
		 * Writes two CRLF-ended lines per hour, the count and then the minute stamp.
		 */
		String describe() {
			StringBuffer sb = new StringBuffer();
			String end = "\r\n";
			for(int i=0; i < 24; ++i) {
				sb.append(unnamed.h.k("") + i + unnamed.h.k("") + this.counts[i][INDEX_COUNT]).append(end);
				sb.append(unnamed.h.k("") + i + unnamed.h.k("") + this.counts[i][INDEX_MINUTES]).append(end);
			}
			return sb.toString();
		}

	}
}
