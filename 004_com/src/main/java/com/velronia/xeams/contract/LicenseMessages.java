/*
 * Text constants for licence and subscription notices: two subject lines and two message bodies
 * that are format strings. The bodies use CRLF line breaks and must be passed through
 * String.format with the right number of int arguments.
 */
package com.velronia.xeams.contract;

public interface LicenseMessages {

	// Commercial Messages
	public final static String LICENSE_PROBLEM_SUBJECT = "Licensing problem in Xeams - ACTION REQUIRED";
	/**
	 * Takes two %d values in order: the current active user count, then the licensed limit. For
	 * example, String.format(LICENSE_OVERUSE_BODY, 12, 10) yields "currently set to 12 remains
	 * below 10".
	 */
	public final static String LICENSE_OVERUSE_BODY = 
			"The active user count for Xeams is more than the number of licenses you have purchased. You have the following two options:\r\n"+
			"\r\n"+
			"\tOption 1 - Ensure the active user count, which is currently set to %d remains below %d \r\n" + 
			"\tOption 2 - Purchase additional license\r\n"+
			"\r\n"+
			"Your copy of Xeams will get converted to Community Edition if this warning is ignored. Please login to Xeams admin console and click About under Tools menu to fix this issue";

	public final static String SUBSCRIPTION_ENDING_SUBJECT = "Your subscription to Xeams is about to end - ACTION REQUIRED";
	/**
	 * Takes one %d value, the number of days left before the subscription expires. For example, 7
	 * gives "will expire in 7 days".
	 */
	public final static String RENEWAL_REMINDER_BODY = 
			"The subscription to your Xeams server will expire in %d days. It is important to renew this subscription to prevent service disruptions. Your Xeams Enterprise Edition will get converted to Community Edition if this subscription is not renewed.\r\n"+
			"\r\n"+
			"To renew, log in to Xeams' web interface as *admin*, click *About Xeams* under *Tools* menu. Finally, click *Renew*.";

}
