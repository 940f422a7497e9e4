/*
 * Declares the settings a mail policy exposes for each category: an action code and a forward
 * address for good, spam and possible-spam mail. Display labels and the codes 1 to 5 are paired by
 * name, e.g. QUARANTINE_FORWARD and ACTION_QUARANTINE_FORWARD = 3.
 */
package com.velronia.xeams.bean;

public interface MailActions {
	public int getGoodAction();
	public String getSpamForwardTo();
	public int getSpamAction();
	public String getGoodForwardTo();
	public String getPossibleForwardTo();
	public int getPossibleAction();
	public static final String NOTHING = "No action";
	public static final String CHANGE_SUBJECT_FORWARD = "Change subject and forward";
	public static final String CHANGE_SUBJECT = "Change subject";
	public static final String QUARANTINE_FORWARD = "Quarantine and forward";
	public static final String QUARANTINE = "Quarantine";

	public static final int ACTION_NOTHING = 1;
	public static final int ACTION_QUARANTINE = 2;
	public static final int ACTION_QUARANTINE_FORWARD = 3;
	public static final int ACTION_CHANGE_SUBJECT = 4;
	public static final int ACTION_CHANGE_SUBJECT_FORWARD = 5;
}
