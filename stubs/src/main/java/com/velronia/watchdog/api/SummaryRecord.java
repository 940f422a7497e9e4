package com.velronia.watchdog.api;

/**
 * Stand-in for the watchdog service's summary of one watched server (part of the service client, not rebuilt):
 * the service is never reached, so no summary is ever made; its columns are only shown as a row.
 */
public class SummaryRecord {
	private final String[] columns;

	public SummaryRecord(String... columns) {
		this.columns = columns;
	}

	public String[] toArray() {
		return columns.clone();
	}
}
