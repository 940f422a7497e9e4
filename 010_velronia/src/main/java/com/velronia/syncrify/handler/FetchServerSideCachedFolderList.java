/*
 * Answers a sync client's request for the server-side cached folder list, or stores a timestamp
 * for that folder. The request passes through checks in a fixed order: the source defaults, then
 * the config flag and excluded source, the RequestTracker limit, a blank dir, and finally the user
 * lookup. A known user with a positive timestamp gets it written through
 * FileLogWriter.writeProperty. Otherwise FileLogWriter.readRecentLines fills a buffer, and the
 * reply is a prefix built around the current time followed by that buffer.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.ping.ResponseStatus;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileLogWriter;

import unnamed.StringDecoder;

/**
 * Returns the server side cached folder list of a user's folder
 */
public class FetchServerSideCachedFolderList extends SyncrifyHandler implements ResponseStatus {
	private static final String emptyString = "";

	/**
	 * Retrieve the server side cached list of folders for the given source
	 */
	@Override
	protected void dealWithIt() {
		String dir = request.getParameter(StringDecoder.decode(""));
		String relDir = request.getParameter(StringDecoder.decode(""));
		String userId = request.getParameter("uid");
		String userAgent = request.getParameter("");
		String src = request.getParameter(StringDecoder.decode(""));
		String handlableCall = request.getParameter(StringDecoder.decode(""));
		// ts is 0 when the parameter is absent; a non-numeric value makes Long.parseLong throw
		// NumberFormatException, which this method does not catch.
		long ts = request.getParameter(StringDecoder.decode("")) == null ? 0 : Long.parseLong(request.getParameter(StringDecoder.decode("")));

		// A missing source becomes SyncSource.DEFAULT_VALUE, so the equals call below and the
		// FileLogWriter calls always get a non-null source.
		if (src == null) {
			src = SyncSource.DEFAULT_VALUE;
		}

		// The flag and excluded-source checks come before the tracker, so these requests end with
		// a text reply without ever reaching tryHandle.
		if (!AppConfig.getInstance().getBooleanValue("")||src.equals(SyncSource.EXCLUDED_VALUE)) {
			displayText("");
			return;
		}

		// Reject the request if too many requests come from the same user
		if (RequestTracker.getInstance().tryHandle(request, userId, userAgent)) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).toString());
			displayText("");
			return;
		}

		// A null or whitespace-only dir, such as "  ", ends the request before any user lookup.
		if (dir == null || dir.trim().length() == 0) {
			displayText("");
			return;
		}

		// Verify user
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, userAgent) == null) {
			// A failed lookup is audited with code 14, and the message carries both the user id
			// and the requested dir.
			Auditor.getInstance().log(request, 14, new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).append(dir).toString());
			displayText(StringDecoder.decode(""));
			return;
		} else if (ts > 0) {
			// A positive ts makes this a write call: the timestamp is stored for this user, dir,
			// relDir and src, and the method returns without reading the list.
			FileLogWriter.getInstance().writeProperty(userId, dir, relDir, src, ts, "");
			displayText("");
			return;
		}

		// Valid user
		long timeNow = System.currentTimeMillis();
		StringBuffer buffer = new StringBuffer();
		// readRecentLines appends to buffer and returns a line count; the branches below act on 0,
		// -1, positive values and everything else.
		int numLines = FileLogWriter.getInstance().readRecentLines(userId, dir, relDir, src, buffer);
		if (numLines == 0) {
			// With no lines, the reply is only the status text wrapped around timeNow.
			String status = new StringBuilder(StringDecoder.decode("")).append(timeNow).append(StringDecoder.decode("")).toString();

			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).append(dir).append(StringDecoder.decode("")).append(relDir).append(StringDecoder.decode("")).append(src).toString());
			}
			displayText(status);

		} else if (numLines == -1 || numLines == 0) {

			// NOTE: Do not print out contents of buffer.
			String timeStamp = new StringBuilder(StringDecoder.decode("")).append(timeNow).append(StringDecoder.decode("")).toString();
			// Reached when numLines is -1; the reply is the timestamp prefix plus whatever the
			// buffer holds.
			displayText(new StringBuilder(timeStamp).append(buffer.toString()).toString());
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).append(dir).append(StringDecoder.decode("")).append(relDir).append(StringDecoder.decode("")).append(src).toString());
			}

		} else if (numLines > 0) {

			// NOTE: Do not print out contents of buffer.
			String timeStamp = new StringBuilder(StringDecoder.decode("")).append(timeNow).append(StringDecoder.decode("")).toString();
			// For a positive count, such as 3, the reply is the timeNow prefix followed by the
			// three buffered lines, and the debug log also records the count.
			displayText(new StringBuilder(timeStamp).append(buffer.toString()).toString());
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(numLines).append(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).append(dir).append(StringDecoder.decode("")).append(relDir).append(StringDecoder.decode("")).append(src).toString());
			}

		} else {
			// Any other negative count, such as -5, is only logged at level 40000, and no reply
			// text is written.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(numLines).toString());
		}
	}
}
