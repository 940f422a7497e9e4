package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This is the default tail reader object. In addition to being the default, it is also the base class for all the tail providers because it provides generic
 * functions and modularized procedures, which are easily overridden.
 */
public class DefaultTailProvider implements TailProvider {

	private static final String EMPTY_STRING = "";
	protected static final File INVALID_FILE = new File(StringDecoder.decode(""));

	/**
	 * Called when watching has stopped. The default implementation removes the tail object from the session.
	 */
	protected void tailObjectShouldBeDestroyed(HttpServletRequest request, TailHolderInSession tailHolder, String sessionFileKey) {
		request.getSession().removeAttribute(sessionFileKey);
	}

	/**
	 * Brings back the File object, falling back to a non-null file object if input filekey is incorrectly formatted, to avoid nulls
	 * within the framework. The default implementation does not validate for access rights, as there is no standard way
	 * to do the implementations. Override and implement access rights in your live code.
	 * 
	 * @param sessionFileKey
	 */
	protected File getFileFromKeyValue(String sessionFileKey) {
		if (sessionFileKey == null) {
			return INVALID_FILE; // Avoid Null Pointers
		}

		TokenHolder dl = new TokenHolder(sessionFileKey, getKeyDelimiter());
		if (dl.size() != 2) {
			return INVALID_FILE;
		}

		String baseDir = StringDecoder.decode("");
		File file = new File(baseDir, dl.get(1));

		try {
			String basePath = new File(baseDir, ".").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				return INVALID_FILE;
			}
		} catch (IOException e) {
			return INVALID_FILE;
		}

		return file;
	}

	/**
	 * Extracts the user id out of the session, generally to maintain audit trail, in verbose logging, for example.
	 * 
	 * @param request
	 * @return The login id
	 */
	protected String extractUserIdFromSession(HttpServletRequest request) {
		return StringDecoder.decode("");
	}

	/**
	 * Sometimes applications like to read values from properties file (or a DB) and change
	 * the thresholds every now and then. This should be done through the passed-in TailHolder
	 * Invoked just before returning tail data from the file
	 * @param tailHolder
	 */
	protected void updateThresholds(TailHolderInSession tailHolder, String sessionFileKey) {

	}

	/**
	 * The default initial parameters. Override for custom implementation. This method is called when the applet is
	 * initializing, which means that you may provide any information you have, that would be useful to your custom (extended)
	 * implementation of this class, e.g. what file to watch.
	 */
	@Override
	public InitialParamHolder fetchInitialParameters(HttpServletRequest request) {
		return new InitialParamHolder();
	}

	/**
	 * The tail object is now persisted in the session. This, and the method
	 * {@link #tailObjectShouldBeDestroyed(HttpServletRequest, TailHolderInSession, String)} tell the provider the state of the
	 * session. Override this method if you have to do any sort of session-specific (or user-specific) information tracking, e.g. reading from a database.
	 * 
	 * @param tailHolder
	 * @param sessionFileKey
	 */
	protected void tailObjectIsCreated(TailHolderInSession tailHolder, String sessionFileKey) {
	}

	/**
	 * This is the beginning method of the tailing activity. Call the super method if you wish to start/kick off tailing the file. 
	 * 
	 * This method only creates or updates the TailHolderInSession Object in the session. The actual tailing happens in the TailHolderInSession Object. 
	 */
	@Override
	public TailDataHolder watchFile(HttpServletRequest request, String sessionFileKey, String fileKey, String fileFilter, String invalidateSessionCommand,
			int defaultLinesToDisplay) {

		File file = getFileFromKeyValue(fileKey);

		TailDataHolder tailDataHolder = new TailDataHolder();
		tailDataHolder.setStopWatching(false, 0);
		tailDataHolder.setLastModifiedDate(TGlob.formatDate(file.lastModified()));
		NumberFormat format = new DecimalFormat(StringDecoder.decode(""));
		tailDataHolder.setFileSize(new StringBuilder(format.format(file.length())).append(StringDecoder.decode("")).toString());
		tailDataHolder.setValid(true);
		TailHolderInSession tailHolder;

		// Handle Invalid File Separately, to avoid bothering with nulls
		
		if (file.equals(INVALID_FILE)) {
			tailDataHolder.setHtmlData(StringDecoder.decode(""));
			tailDataHolder.setValid(false);
			return tailDataHolder;
		}

		if (!file.exists()) {
			tailDataHolder.setHtmlData(StringDecoder.decode(""));
			tailDataHolder.setValid(false);
			return tailDataHolder;
		}

		String errMsg = validateSession(request);
		if (errMsg != null) {
			tailDataHolder.setHtmlData(errMsg);
			tailDataHolder.setValid(false);
			return tailDataHolder;
		}

		sessionFileKey = new StringBuilder(EMPTY_STRING).append(sessionFileKey).toString();

		tailHolder = (TailHolderInSession) request.getSession().getAttribute(sessionFileKey);
		if (tailHolder == null) {
			tailHolder = new TailHolderInSession(file, request.getSession().getId(), getRemoteClientIP(request), fileFilter, defaultLinesToDisplay);

			request.getSession().setAttribute(sessionFileKey, tailHolder);
			tailObjectIsCreated(tailHolder, sessionFileKey);
		} else {
			tailHolder.updateWatch(file, fileFilter, defaultLinesToDisplay);
		}
		
		if (tailHolder.getUserLoginId() == null) {
			tailHolder.setUserLoginId(extractUserIdFromSession(request));
		}
		
		updateThresholds(tailHolder, fileKey);

		boolean stopWatching = tailHolder.shouldClientStopWatching();

		// 2 = manually aborted, 1 = limit reached
		int stopReason = 0;
		if (tailHolder.isManuallyAborted()) {
			stopReason = 2;
		}
		else if (stopWatching) {
			stopReason = 1;
		}

		tailDataHolder.setStopWatching(stopWatching || tailHolder.isManuallyAborted(), stopReason);
		
		int ctr = 0;
		long waiting = System.currentTimeMillis();
		while (ctr < 100 && !tailHolder.isDataReady() && !stopWatching) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			ctr++;
		}

		if (System.currentTimeMillis() - waiting > 90000) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(
					tailHolder.getWatchFile().getAbsolutePath()).toString());
		}

		String renderedData = tailHolder.getData(true);

		if (invalidateSessionCommand != null && invalidateSessionCommand.trim().length() != 0) {
			renderedData = highlightKeywords(renderedData, invalidateSessionCommand);
		}

		tailDataHolder.setHtmlData(renderedData);

		if (stopWatching) {
			tailHolder.abortWatching();
			tailObjectShouldBeDestroyed(request, tailHolder, sessionFileKey);
		}
		// Section for MANUAL ABORT
		if (tailHolder.isManuallyAborted()) {
			request.getSession().invalidate();
		}
		
		return tailDataHolder;
	}

	/**
	 * If the tail operation must be done after validating the session, override this method and return non-null 
	 * string if current session is invalid. The returned string will be set as the tail value
	 */
	protected String validateSession(HttpServletRequest request) {
		return null;
	}

	/**
	 * The delimiter between the parts of a file key.
	 */
	protected String getKeyDelimiter() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Takes the input <code>strToFilter</code> and wraps every part matching <code>regExp</code>
	 * in html markup.
	 * 
	 * @param strToFilter
	 * @param regExp
	 */
	private String highlightKeywords(String strToFilter, String regExp) {
		try {
			List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
			int numFound = com.velronia.commons.util.regex.RegexUtil.findAll(strToFilter, regExp, matches);
			if (numFound == 0) {
				return strToFilter;
			}

			StringBuffer strObj = new StringBuffer(strToFilter.length() + 500);
			int searchStartFrom = 0;
			RegexMatch matchObj;

			for (int ctr = 0; ctr < matches.size(); ctr++) {
				matchObj = matches.get(ctr);
				int start = matchObj.getStart();
				int end = matchObj.getEnd();

				strObj.append(strToFilter.substring(searchStartFrom, start));
				strObj.append(StringDecoder.decode(""));
				strObj.append(matchObj.getText());
				strObj.append(StringDecoder.decode(""));

				searchStartFrom = end;
			}

			strObj.append(strToFilter.substring(searchStartFrom));
			return strObj.toString();
		} catch (Exception e) {
			// nothing to do, have fail-safe
		}

		return strToFilter;
	}

	/**
	 * Override this method if the proxy servers are to be taken into account
	 * 
	 * @param request
	 */
	protected String getRemoteClientIP(HttpServletRequest request) {

		// This code may not be applicable in all cases
		String remAddr = request.getHeader(StringDecoder.decode(""));

		if (remAddr == null || remAddr.trim().length() == 0 || System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			return request.getRemoteAddr();
		}

		if (TGlob.isValidIP(remAddr.trim())) {
			return remAddr.trim();
		}

		return request.getRemoteAddr();
	}

	/**
	 * Returns the list of files from a fixed folder. Override this method if you wish to override the search path.
	 */
	@Override
	public LogFileHolder[] fetchFileList(HttpServletRequest request) {

		File dir = new File(StringDecoder.decode(""));
		File[] files = dir.listFiles();

		List<LogFileHolder> logFiles = new ArrayList<LogFileHolder>();
		LogFileHolder logFileObj;

		for (int ctr = 0; ctr < files.length; ctr++) {
			logFileObj = new LogFileHolder();
			logFileObj.setFileDisplayName(files[ctr].getName());
			logFileObj.setFileKey(new StringBuilder(StringDecoder.decode("")).append(getKeyDelimiter()).append(files[ctr].getName()).toString());
			logFiles.add(logFileObj);
		}

		LogFileHolder[] array = logFiles.toArray(new LogFileHolder[1]);
		return array;
	}
}
