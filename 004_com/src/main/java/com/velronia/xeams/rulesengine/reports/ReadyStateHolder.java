package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The report data the users' notification mails are built from, gathered once for a report date instead of once
 * for each user: on a cluster master the day's report collector is loaded when the date is set, and the holder
 * tells whether it is ready.
 */
public class ReadyStateHolder {

	public enum ReadyState { RS_NOT_REQUIRED, RS_NOT_READY, RS_READY, RS_ERROR }

	private ReadyState state = ReadyState.RS_NOT_READY;
	private ReportCollector collector;
	private String reportDate;

	/** @return whether notification reports are gathered ahead: on the master of a cluster */
	public static boolean isEnabled() {
		return ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_MASTER;
	}

	public ReadyState getReadyState() {
		return state;
	}

	public void setReadyState(ReadyState state) {
		this.state = state;
	}

	public ReportCollector getCollector() {
		return collector;
	}

	public String getReportDate() {
		return reportDate;
	}

	/** Loads the report collector of the date (yyyyMMdd) of the default profile; the holder is then ready, or in error. */
	public void setReportDate(String date) {
		reportDate = date;
		try {
			collector = ReportsManager.getInstance().getCollectorForDate(1, new SimpleDateFormat("yyyyMMdd").parse(date));
		} catch (ParseException e) {
			LoggingFW.log(30000, this, date + ": " + e.getMessage());
			collector = null;
		}
		state = collector != null ? ReadyState.RS_READY : ReadyState.RS_ERROR;
	}
}
