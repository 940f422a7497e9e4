/*
 * Backs the upload client over GWT RPC: it hands out configuration, reports progress of the
 * session's active upload, records comments and cancels uploads. Each call keys on the HTTP
 * session ID from getThreadLocalRequest, so state in the FileUploadStatusManager singleton is per
 * session. URLs live in static fields shared by every instance and set through static setters, and
 * getConfigParameters prefixes them with a context path. A CSRF token is made once per JVM and
 * kept in a system property.
 */
package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.fileupload.UploadItem;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AjaxFileUploadServiceImpl extends RemoteServiceServlet implements
		AjaxFileUploadService, SessVarNames {


	/**
	 * Being static, a change through a setter affects every servlet instance and request; each
	 * stays empty until set.
	 */
	private static String successUrl = ""; 
	private static String uploadUrl = "";
	private static String failureUrl = "";
	
	public final static String MOD_PROXY_DIR_NAME = "";

	public AjaxFileUploadServiceImpl() {
		super();
	}

	@Override
	public void setFileComment (List<String> dirList, String comment) {
		// getSession() creates a session when none exists, so this always has an ID to register
		// under.
		String sessId = getThreadLocalRequest().getSession().getId();
		FileUploadStatusManager.getInstance().register(sessId, dirList, comment);
	}

	public static void setUploadUrl(String url) {
		uploadUrl = url;
	}

	
	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		// Delegates with the current request so that the private overload holds the logic.
		return getUploadingFileStatus(getThreadLocalRequest());
	}

	/**
	 * Builds the client configuration: the upload, success and failure URLs prefixed 
	 * with the context path, the upload options and the CSRF token.
	 */
	@Override
	public ConfigParamHolder getConfigParameters() {
		
		String nbrComments = System.getProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		String allowDragDropFileUpload = System.getProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		String labelDndUploadMessage = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		String messageForDndNotSupported = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		String labelForUserComments = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String contextPath = "";
		String header;
 		// The context path stays empty unless the request carries a non-empty value for this
 		// header; it then comes from a system property, and a matching marker value maps back to
 		// empty.
 		if ((header = getThreadLocalRequest().getHeader(StringDecoder.decode(""))) != null && header.length() > 0) {
 			String value = System.getProperty("", StringDecoder.decode(""));
			contextPath =  (value != null && value.equalsIgnoreCase(StringDecoder.decode(""))) ? "" : value;
		}
		
		// With contextPath "/app" and uploadUrl "/upload", the client receives "/app/upload".
		String fullUploadUrl = contextPath + uploadUrl;
		
		ConfigParamHolder cpr = new ConfigParamHolder();
		
		cpr.setUploadUrl (fullUploadUrl);
		cpr.setFailureUrl (contextPath + failureUrl);
		cpr.setSuccessUrl (contextPath + successUrl);
		cpr.setAllowDragDropFileUpload (allowDragDropFileUpload.equalsIgnoreCase(StringDecoder.decode("")));
		cpr.setDndUploadLabelMessage (labelDndUploadMessage);
		cpr.setDndUploadWhenNotSupported (messageForDndNotSupported);
		cpr.setLabelForUserComments(labelForUserComments);
		cpr.setAllowComments(nbrComments.equalsIgnoreCase(StringDecoder.decode("")));
		cpr.setCsrfParamForUpload (StringDecoder.decode(""));
		
		// When this session attribute is present, comments are turned off and drag and drop is
		// forced on, overriding the property values read above.
		if (getThreadLocalRequest().getSession().getAttribute("") != null) {
			cpr.setLandingAreaStyleName(StringDecoder.decode(""));
			cpr.setAllowComments(false);
			cpr.setAllowDragDropFileUpload(true);
		}
		else {
			cpr.setLandingAreaStyleName(StringDecoder.decode(""));
		}

		String key = System.getProperty (StringDecoder.decode(""));
		
		// Created once and shared through a system property
		if (key == null) {
			// Masking with Long.MAX_VALUE clears the sign bit, so the token is a non-negative
			// decimal; a raw -5 becomes 9223372036854775803.
			key = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
			System.setProperty(StringDecoder.decode(""), key);
		}
		// The token is read back from the property, so the client gets whatever value is stored
		// there.
		cpr.setCsrfToken (new StringBuilder().append(System.getProperty(StringDecoder.decode(""))).toString()); 
		
		return cpr;
	}

	public static void setFailureUrl(String url) {
		failureUrl = url;
	}

	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {

		String hostUrl = request.getRequestURL().toString();
		final String SHOW_LOG = System.getProperty(StringDecoder.decode(""), "");

		// The default policy lookup is used when the flag matches or the lowercased request URL
		// already starts with moduleBaseURL.
		if (SHOW_LOG.equals(StringDecoder.decode("")) || hostUrl.toLowerCase().startsWith(moduleBaseURL)) {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		}
		else {
			//We need to make the hostUrl look like moduleBaseUrl
			int pos = hostUrl.lastIndexOf('/');
         if (pos < hostUrl.length()) {
            hostUrl = hostUrl.substring(0,pos+1);
         }
			SerializationPolicy sp = super.doGetSerializationPolicy(request, hostUrl, strongName);
			
			// Records both base URLs and the full request URL whenever the substitute base was
			// used.
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(moduleBaseURL).append(StringDecoder.decode("")).append(hostUrl).append(StringDecoder.decode("")).append(request.getRequestURL().toString()).toString());

			return sp;
		}
	}
	
	public String greetServer(String input)  {
		
		final String serverInfo = getServletContext().getServerInfo();
		final String headerValue = getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		
		// A missing header yields null, which StringBuilder appends as the text "null".
		return new StringBuilder(StringDecoder.decode("")).append(input).append(StringDecoder.decode("")).append(serverInfo).append(StringDecoder.decode("")).append(headerValue).toString();
	}	

	@Override
	public void abortUploads(String csrfKey, String storagePath, String filename) {
		String sessId = getThreadLocalRequest().getSession().getId();
		// Cancellation is keyed by session ID and file name only.
		FileUploadStatusManager.getInstance().cancelItem(sessId, filename);
	}
	
	
	/**
	 * Gets the current uploading status for the file for the current session. If no 
	 * file is being uploaded, placeholder values are returned.
	 */
	private UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
	    // Stays 0 when there is no active item, so the client then receives zero progress.
	    double percentDone = 0;
	    
		UploadingFileStatus ufs = new UploadingFileStatus();
		final String sessionId = request.getSession().getId();

		UploadItem item;
		
        if ((item = FileUploadStatusManager.getInstance().findActiveItem (sessionId)) != null) {			
			percentDone = item.getPercentDone();			
			// Sizes and the percent are formatted here by FileUtil; the timing and speed strings
			// pass through exactly as the item supplies them.
			ufs.setApproximateSize(FileUtil.formatSize(item.getSize()));
			ufs.setFileName(item.getFileName());
			ufs.setPercentDone(percentDone);
			ufs.setPercentDoneString(FileUtil.formatPercent (percentDone));
			ufs.setTransferredSoFar (FileUtil.formatSize(item.getTransferredSize())); 
			ufs.setTimeElapsed(item.getTimeElapsed());
			ufs.setTimeRemaining(item.getTimeRemaining());
			ufs.setSpeed(item.getSpeed());
		}
		else {
			// With no active item, placeholders are sent: the file name, transferred amount and
			// times are empty strings, and size, percent text and speed take decoded values.
			ufs.setApproximateSize (StringDecoder.decode(""));
			ufs.setFileName("");
			ufs.setPercentDone(percentDone);
			ufs.setPercentDoneString (StringDecoder.decode(""));
			ufs.setTransferredSoFar("");
			ufs.setTimeElapsed("");
			ufs.setTimeRemaining("");
			ufs.setSpeed(StringDecoder.decode(""));
		}

		return ufs;
	}


}
