package com.velronia.xeams.contract;

import unnamed.StringDecoder;

/**
 * The scheduled report that the reports manager mails to the administrator: its subject and its body.
 */
public interface ReportsContract {

	public final static String REPORT_KEY = StringDecoder.decode("");

	public final static String REPORT_MESSAGE = StringDecoder.decode("");
}
