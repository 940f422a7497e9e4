package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.f.TextRange;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.search.PatternMatcher;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultTailProvider implements TailProvider{
	/**
	 * Wraps each match in a highlighted span. Ranges are copied in list order, so they must be
	 * ascending and must not overlap. Any exception returns the input unchanged.
	 */
	private static String highlightMatches( String inStr, String pattern ){
		try {
			List<TextRange> result = new ArrayList<TextRange>(10);
			if ( PatternMatcher.findMatches(inStr,pattern,result) == 0 ){
				return inStr;
			}
			
			StringBuffer sb = new StringBuffer(inStr.length()+500);
			
			int copiedPos = 0;
			for (int i = 0; i < result.size(); i++) {
				TextRange m = (TextRange)result.get(i);
				int start = m.getStart();
				int end = m.getEnd();
				// Text between the previous match end and this match start is copied as is. The
				// match itself comes from getText().
				sb.append(inStr.substring(copiedPos,start));
				sb.append("<span class='highlighted'>");
				sb.append(m.getText());
				sb.append("</span>");
				copiedPos = end;
			}
			sb.append(inStr.substring(copiedPos));
			return sb.toString();			
		} catch (Exception e){
			return inStr;
		}
	}
	
	/**
	 * Sentinel for keys that cannot be resolved. watchFile compares against it with equals.
	 */
	protected static final File INVALID_FILE = new File("Some.Invalid.File.txtX12345");

	/**
	 * Returns a user id value. Override this method to provide your own. 
	 */
	protected String extractUserIdFromSession( HttpServletRequest request ){
		return "NO_USER";
	}
	
	/**
	 * Return a list of files that the user should be able to see (read/watch). 
	 */
	public LogFileHolder[] fetchFileList(HttpServletRequest request){
		
		// Read the contents of a folder from a local disk drive and return
		// relative filenames.
		
		File[] files = new File("C:\\logs\\").listFiles();
		List<LogFileHolder> list = new ArrayList<LogFileHolder>();
		for (int i = 0; i < files.length; i++) {
			LogFileHolder fileHolder = new LogFileHolder();			
			fileHolder.setFileDisplayName(files[i].getName());
			// A key for the file has two parts:
			//1) use the name of a File Provider
			// 2) an actual key recognized by the provider
			String key = "DefaultFB" + getKeyDelimiter() + files[i].getName();
			fileHolder.setFileKey(key);
			list.add(fileHolder);
		}
		
		// An empty list fills the given one-slot array, so the result holds a single null entry.
		return (LogFileHolder[]) list.toArray(new LogFileHolder[1]);
	}
	
	public InitialParamHolder fetchInitialParameters( HttpServletRequest request ){
		return new InitialParamHolder();
	}

	protected File getFileFromKeyValue( String key ){
		if ( key == null ){
			return INVALID_FILE;
		}
		
		TokenHolder tokens = new TokenHolder(key, getKeyDelimiter());
		// A key must split into exactly two tokens. The provider-name token is not checked.
		if ( tokens.getTokenCount() != 2 ){
			return INVALID_FILE;
		}
		
		String fileName = tokens.getTokenAt(1);
		// Only plain file names inside the log folder are accepted.
		if ( fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.equals("..") ){
			return INVALID_FILE;
		}
		File f = new File("C:\\logs\\",fileName);
		return f;
	}
	
	/**
	 * Changing the delimiter changes both the keys handed out and the keys accepted.
	 */
	protected String getKeyDelimiter(){
		return "$";
	}
	
	protected String getRemoteClientIP( HttpServletRequest request ){
		String ip = request.getHeader("x-forwarded-for");
		// x-forwarded-for is used only when it is non-blank, the property is not "true", and the
		// trimmed value passes isValidIpAddress. Otherwise the socket address is used.
		if ( ip == null || ip.trim().length() == 0 || System.getProperty("ignore.clientip.via.proxy", "false").equals("true") ){
			ip = request.getRemoteAddr();
		} else if ( TimeFormatter.isValidIpAddress(ip.trim()) ){
			ip = ip.trim();
		} else {
			ip = request.getRemoteAddr();
		}
		
		return ip;
	}

	protected void tailObjectIsCreated(TailHolderInSession tailObject, String tailSessionKey){
	}

	protected void tailObjectShouldBeDestroyed(HttpServletRequest request, TailHolderInSession tailObject, String tailSessionKey){
		// We are about to abort watching the file. The tailSessionKey still exists
		// in the HTTP session and it needs to be removed.
		request.getSession().removeAttribute(tailSessionKey);
	}

	protected void updateThresholds(TailHolderInSession tailObject, String key){
		
	}
	
	/**
	 * This method can be used to validate the logged-in session for the request. It provides a way
	 * for derived classes to indicate that the current session should not be allowed to tail. 
	 */
	protected String validateSession(HttpServletRequest request){
		return null;
	}

	/**
	 * Here highlightPattern precedes linesToDisplay, the reverse of the RPC interface.
	 */
	public TailDataHolder watchFile(HttpServletRequest request, String sessionKey, String key, String filterText, String highlightPattern, int linesToDisplay) {

		File f = getFileFromKeyValue(key);

		TailDataHolder retData = new TailDataHolder();

		retData.setStopWatching(false,0);
		// Date and size are filled in before the validity checks. For a missing or invalid file,
		// File returns 0 for both.
		retData.setLastModifiedDate(TimeFormatter.formatDate(f.lastModified()));
		NumberFormat format = new DecimalFormat("###,###,###,###,###,###");
		retData.setFileSize(format.format(f.length()) + " bytes");
		retData.setValid(true);
		
		// Checks run in this order: bad key, missing file, rejected session. Session state is
		// touched only after all three pass.
		if ( f.equals(INVALID_FILE)) {
			retData.setHtmlData("Requested file is invalid");
			retData.setValid(false);
			return retData;
		}
		
		if ( !f.exists()) {
			retData.setHtmlData("Requested file is not found on the remote host");
			retData.setValid(false);
			return retData;
		}
		
		String sessionValidationMessage = validateSession(request);
		if ( sessionValidationMessage != null ){
			retData.setHtmlData(sessionValidationMessage);
			retData.setValid(false);
			return retData;
		}
		
		// See if this client already has a tail going on for this session key.
		String keyHttpSession = "TailObject" + sessionKey;
		TailHolderInSession tailHolder = (TailHolderInSession) request.getSession().getAttribute(keyHttpSession);

		if (tailHolder == null) {
			// The file content is aggregated in an object kept in the HTTP session.
			tailHolder = new TailHolderInSession(f, request.getSession().getId(), getRemoteClientIP(request), filterText, linesToDisplay);

			request.getSession().setAttribute(keyHttpSession, tailHolder);
			this.tailObjectIsCreated(tailHolder,keyHttpSession);
		} else {
			// There is an existing tail session in progress; update it and continue.
			tailHolder.updateWatch(f, filterText,linesToDisplay);
		}

		// The user id is resolved once and then kept for the holder's lifetime.
		if ( tailHolder.getUserLoginId() == null ){
			tailHolder.setUserLoginId(extractUserIdFromSession(request));
		}
		// Determine the thresholds dyanmically.
		updateThresholds(tailHolder,key);

		// Determine if the client should be informed to stop watching.
		// Reason codes: 0 = none, 1 = threshold reached, 2 = manually aborted.
		boolean stopWatching = tailHolder.shouldClientStopWatching();
		// A manual abort outranks a reached threshold when both apply.
		if ( tailHolder.isManuallyAborted() ){
			retData.setStopWatching(true,2);
		} else if ( stopWatching ){
			retData.setStopWatching(true,1);
		} else {
			retData.setStopWatching(false,0);
		}
		
		long startTime = System.currentTimeMillis();
		// The wait is skipped when stopping. Otherwise it lasts up to 100 one-second sleeps; an
		// interrupt is swallowed and still counts as one interval.
		int counter = 0;
		// Wait up to 100 intervals of one second for data to arrive.
		while (counter < 100 &&
				tailHolder.isDataReady() == false && 
				stopWatching == false ) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			counter++;
		}
		long time = System.currentTimeMillis() - startTime;
		// 90 000 ms, just under the 100-second cap, so a request that nearly timed out gets
		// logged.
		if ( time > 1000 * 90 ){
			// The tail thread did not send any data in 90 seconds. Alert the operator.
			LoggingFW.log(30000, this,"Data was not ready for 90 seconds. Watching: " + tailHolder.getWatchFile().getAbsolutePath());
		}

		// At this point, there is data that we need to send back to the client.
		String html = tailHolder.getData(true);
		
		// If a hight light pattern was specified, let's use it to highlight the data.
		if ( highlightPattern != null && highlightPattern.trim().length() != 0 ){
			html = highlightMatches(html,highlightPattern);
		}
		retData.setHtmlData(html);
		
		// Stops the tailer and removes the session attribute, so the next request with this key
		// builds a new holder.
		if ( stopWatching ){
			// The client is told to stop the watch, so terminate the watch on our side, too.
			tailHolder.abortWatching();
			tailObjectShouldBeDestroyed(request, tailHolder,keyHttpSession);
		}

		// If the client manually stopped the watching, close the HTTP session altogether.
		if ( tailHolder.isManuallyAborted() ){
			// Invalidation drops every attribute in the session, including other tails of this
			// client.
			request.getSession().invalidate();
		}
		return retData;	}
}
