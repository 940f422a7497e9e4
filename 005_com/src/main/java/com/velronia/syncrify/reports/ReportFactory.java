package com.velronia.syncrify.reports;

import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.util.SyncJob;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last run of each user's backup profile: the session registry records when a client's job starts and
 * when it ends, and the report pages read the records back. Written from its callers.
 */
public class ReportFactory {

	/** The states of a job that the session registry records */
	public enum BackupRecordState {
		JOB_STARTED, JOB_ENDED
	}

	private static ReportFactory instance = null;

	private final Map<String, LastRunRecordBean> records = new LinkedHashMap<String, LastRunRecordBean>();

	public static synchronized ReportFactory getInstance() {
		if (instance == null) {
			instance = new ReportFactory();
		}
		return instance;
	}

	private LastRunRecordBean record(String login, String profileName) {
		String key = login + "/" + profileName;
		LastRunRecordBean bean = records.get(key);
		if (bean == null) {
			bean = new LastRunRecordBean();
			bean.setLogin(login);
			bean.setProfileName(profileName);
			records.put(key, bean);
		}
		return bean;
	}

	/** @return the factory that takes the last-run records the clients report */
	public static ReportFactory getLastRunWriter() {
		return getInstance();
	}

	/**
	 * Keeps the last-run record that a client reported for one of its profiles, in place of the one recorded before.
	 * 
	 * @param source who reported the record (the client's own report of its last and next run is 2)
	 */
	public synchronized void write(LastRunRecordBean bean, int source) {
		records.put(bean.getLogin() + "/" + bean.getProfileName(), bean);
	}

	/** A client's job of the given backup started */
	public synchronized void recordStart(String backupName, String login, String profileName) {
		LastRunRecordBean bean = record(login, profileName);
		bean.setClientID(backupName);
		bean.setActiveBackupStartTime(System.currentTimeMillis());
		bean.setAlive(true);
	}

	/** Records the given state of the job: an ended job's end time, its next run and the client's address */
	public synchronized void recordState(SyncJob job, BackupRecordState state) {
		LastRunRecordBean bean = record(job.getServerName(), job.getCurrentDir());
		if (state == BackupRecordState.JOB_ENDED) {
			bean.setLastRunEndTime(System.currentTimeMillis());
			bean.setNextRun(job.getModifiedTime());
			bean.setIpAddress(job.getLabel());
			bean.setAlive(false);
		} else {
			bean.setActiveBackupStartTime(System.currentTimeMillis());
			bean.setAlive(true);
		}
	}

	/**
	 * The last-run report of one user group: the records of its users (of every user when the group is null).
	 */
	public synchronized LastRunReport createReport(com.velronia.syncrify.users.UserGroupIdentifier group) {
		LastRunReport report = new LastRunReport();
		for (LastRunRecordBean bean : records.values()) {
			if (group == null || group.isUserFoundInGroup(bean.getLogin())) {
				report.getRecords().add(bean);
			}
		}
		return report;
	}
}
