/*
 * Read-only view of one alert definition: sender, recipient, alert recipient, subject, frequency,
 * watch start, start and end time, state, a primary key kept as text and a log form.
 */
package com.velronia.xeams.bean;

public interface MeaHolderBean {

	public String getCreationDate();

	public String getSubject();

	public String getFriendlyName();

	public String getFrequencyStr();

	public String getAlertRecipient();

	public String getSender();

	public String getRecipient();

	public long getWatchStartTime();

	public int getState();

	public String getPk();

	public String getStartEndTime();

	public String logStr();

}
