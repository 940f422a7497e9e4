/*
 * Serves the upload widget's remote calls. Each call takes the session ID from the thread-local
 * request and hands it to the FileUploadStatusManager singleton, which keeps upload state per
 * session, to report progress, attach comments or abort a transfer. getConfigParameters builds the
 * client configuration from system properties, session attributes and the static URLs, and adds a
 * random token shared across the JVM. doGetSerializationPolicy can replace the module base URL
 * with the request's own directory.
 */
package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

/**
 * Implementation of remote service for ajax fileupload.
 */
public class AjaxFileUploadServiceImpl extends RemoteServiceServlet implements AjaxFileUploadService, SessVarNames {
	/**
	 * Static, so one value serves every instance and session; it stays empty until its setter
	 * runs, and getConfigParameters prefixes it with the context root.
	 */
	private static String successUrl="";
	
	public static final String MOD_PROXY_DIR_NAME = "";
	private static String failureUrl="";
	private static String uploadUrl = "";

	/**
	 * Builds a new snapshot on every call; getSession creates a session when none exists, so such
	 * a request always takes the default branch.
	 */
	private UploadingFileStatus getUploadingFileStatus(HttpServletRequest request){
		UploadingFileStatus ufs = new UploadingFileStatus();
		String sessionId = request.getSession().getId();
		FileUploadStatus uploadProgress = null;
		double percentDone = 0;
		// When the session has no tracked status, every field is still set, giving 0 percent and
		// empty or fixed text.
		if ((uploadProgress = FileUploadStatusManager.getInstance().getUploadStatusForOneSession(sessionId)) != null){
			percentDone = uploadProgress.getPercentComplete();
			ufs.setApproximateSize(CommonUtil.formatSize(uploadProgress.getFilesize()));
			ufs.setFileName(uploadProgress.getFileName());
			ufs.setPercentDone(percentDone);
			ufs.setPercentDoneString(CommonUtil.formatPercent(percentDone));
			ufs.setTransferredSoFar(CommonUtil.formatSize(uploadProgress.getTransferredSoFar()));
			ufs.setTimeElapsed(uploadProgress.getElapsedTime());
			ufs.setTimeRemaining(uploadProgress.calculateRemainingTime());
			ufs.setSpeed(uploadProgress.calculateSpeed());
		} else {
			ufs.setApproximateSize(StringDecoder.decode(""));
			ufs.setFileName("");
			ufs.setPercentDone(0);
			ufs.setPercentDoneString(StringDecoder.decode(""));
			ufs.setTransferredSoFar("");
			ufs.setTimeElapsed("");
			ufs.setTimeRemaining("");
			ufs.setSpeed(StringDecoder.decode(""));
		}
		return ufs;
	}

	@Override
	public void setFileComment(List<String> fileNames, String comment) {
		HttpSession session = getThreadLocalRequest().getSession();
		String sessionId = session.getId();
		FileUploadStatusManager.getInstance().setFileComment(sessionId, fileNames, comment);				
	} 



	public AjaxFileUploadServiceImpl() {
	}

	public static void setSuccessUrl(String successUrl) {
		AjaxFileUploadServiceImpl.successUrl = successUrl;
	}

	public static void setFailureUrl(String failureUrl) {
		AjaxFileUploadServiceImpl.failureUrl = failureUrl;
	}


	public String greetServer(String input) {
		String serverInfo = getServletContext().getServerInfo();
		String headerValue = getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		String retval = StringDecoder.decode("") + input + StringDecoder.decode("") + serverInfo + StringDecoder.decode("") + headerValue;
		return retval;
	}

	@Override
	public ConfigParamHolder getConfigParameters() {
		String contextRoot = "";
		String userHeader = getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		// contextRoot takes the property value only when the header is present and that value does
		// not match the fixed text, ignoring case. A missing header short-circuits and leaves it
		// empty, and a match resets it to empty.
		if (userHeader!=null && userHeader.length() > 0 && (contextRoot = System.getProperty(
				"", StringDecoder.decode(""))) != null && contextRoot.equalsIgnoreCase(StringDecoder.decode(""))){
			contextRoot = "";
		}

		// The property is read with a default, so the comparison never sees null; the flag is true
		// only on a case-insensitive match, and setAllowComments uses the same pattern.
		boolean allowDragAndDropUploads = System
		.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
		.equalsIgnoreCase(StringDecoder.decode(""));

		String contextRootUploadUrl = contextRoot + uploadUrl;
		ConfigParamHolder retval = new ConfigParamHolder();
		retval.setUploadUrl( contextRootUploadUrl ); 
		retval.setFailureUrl( contextRoot + failureUrl); 
		retval.setSuccessUrl( contextRoot + successUrl); 
		retval.setAllowDragDropFileUpload(allowDragAndDropUploads); 
		retval.setDndUploadLabelMessage( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		retval.setDndUploadWhenNotSupported(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		retval.setLabelForUserComments(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		retval.setAllowComments(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		retval.setCsrfParamForUpload(StringDecoder.decode(""));
		// Session attributes override the property-derived flags, and the first branch wins when
		// both attributes are set. That branch turns comments off, the second turns them on, and
		// both force drag-and-drop on; without either, only the style name is set.
		if (getThreadLocalRequest().getSession().getAttribute("") != null){
			retval.setLandingAreaStyleName(StringDecoder.decode(""));
			retval.setAllowComments(false);
			retval.setAllowDragDropFileUpload(true);
		} else if (getThreadLocalRequest().getSession().getAttribute("") != null){
			retval.setLandingAreaStyleName(StringDecoder.decode(""));
			retval.setAllowComments(true);
			retval.setAllowDragDropFileUpload(true);
		} else {
			retval.setLandingAreaStyleName(StringDecoder.decode(""));
		}
		// The token is made once per JVM and kept as a system property, so every session reuses
		// it. Masking with Long.MAX_VALUE clears the sign bit: a random -5 becomes
		// 9223372036854775803, so the text never starts with a minus sign.
		if (System.getProperty(StringDecoder.decode("")) == null){
			System.setProperty(StringDecoder.decode(""), Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE));
		}
		retval.setCsrfToken( new StringBuilder().append(System.getProperty(StringDecoder.decode(""))).toString());
		return retval;
	}

	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		return getUploadingFileStatus(getThreadLocalRequest());
	}

	@Override
	protected SerializationPolicy doGetSerializationPolicy(
			HttpServletRequest request, String moduleBaseURL, String strongName) {

		String requestUrl = request.getRequestURL().toString();
		// The replacement applies only when the property differs from the fixed text and the
		// lowercased request URL does not begin with moduleBaseURL; otherwise the standard lookup
		// runs unchanged.
		if (!System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))
				&& !requestUrl.toLowerCase().startsWith(moduleBaseURL)) {
			// Use the directory of the request URL as the module base URL
			// Get the last slash
			int index = requestUrl.lastIndexOf('/');
			if (index < requestUrl.length()) {
				requestUrl = requestUrl.substring(0, index + 1);
			}
			SerializationPolicy sp = super.doGetSerializationPolicy(request,
					requestUrl, strongName);
			LoggingFW
			.log(
					10000,
					this,
					StringDecoder.decode("")
					+ moduleBaseURL
					+ StringDecoder.decode("") + requestUrl
					+ StringDecoder.decode("")
					+ request.getRequestURL().toString());
			return sp;
		} else {
			return super.doGetSerializationPolicy(request, moduleBaseURL,
					strongName);
		}
	}

	@Override
	public void abortUploads(String documentBase, String partialFileName, String name) {
		HttpSession session = getThreadLocalRequest().getSession();
		String sessionId = session.getId();
		// The abort is scoped to this session's ID together with the given name.
		FileUploadStatusManager.getInstance().abortFileTransfer(sessionId, name);		
	}

	public static void setUploadUrl(String uploadUrl) {
		AjaxFileUploadServiceImpl.uploadUrl = uploadUrl;
	}
}
