package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.UploadingFileInfo;
import com.velronia.commons.fileupload.Validator;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The server side implementation of the AJAX File Upload Service defined in 
 * AjaxFileUploadService.java file
 */
public class AjaxFileUploadServiceImpl extends RemoteServiceServlet 
implements AjaxFileUploadService, SessVarNames {

	/** Relative URL of the failure URL */
	private static String failureUrl = "";

	/** Relative URL of the success URL */
	private static String successUrl = "";

	/** The relative URL to which files from client would be uploaded */
	private static String uploadUrl = "";


	public static final String MOD_PROXY_DIR_NAME = "";


	/**
	 * This is a convenience method to get a new instance of 
	 * UploadingFileStatus that is populated with information for the file that 
	 * is being uploaded
	 * @param request The HTTP Servlet Request
	 * @return Information about current file upload
	 */
	private UploadingFileStatus getUploadingFileStatus (
			HttpServletRequest request) {

		final UploadingFileStatus ufus = new UploadingFileStatus ();

		String sessId = request.getSession().getId();

		double pDone = 0;

		// Get the object for current upload
		UploadingFileInfo uploadingInfo = Validator.getInstance().getUploadingFile(
				sessId);

		if (uploadingInfo != null) {
			// Get percent done
			pDone = uploadingInfo.getPercentDone();
			ufus.setApproximateSize(FileUtils.formatSize (uploadingInfo.getFileSize()));
			ufus.setFileName (uploadingInfo.getFileName());
			ufus.setPercentDone (pDone);
			ufus.setPercentDoneString (FileUtils.formatPercent(pDone));
			ufus.setTransferredSoFar (FileUtils.formatSize(uploadingInfo.getBytesTransferred()));
			ufus.setTimeElapsed (uploadingInfo.getTimeElapsed());
			ufus.setTimeRemaining (uploadingInfo.getTimeRemaining());
			ufus.setSpeed (uploadingInfo.getSpeed());
		}
		else {
			ufus.setApproximateSize(StringDecoder.decode(""));
			ufus.setFileName ("");
			ufus.setPercentDone (0);
			ufus.setPercentDoneString (StringDecoder.decode(""));
			ufus.setTransferredSoFar ("");
			ufus.setTimeElapsed ("");
			ufus.setTimeRemaining ("");
			ufus.setSpeed (StringDecoder.decode(""));
		}

		return ufus;
	}


	/** 
	 * Ask the upload storage to abort copying a file of the current session.
	 * The first argument is replaced by the id of the current session.
	 
	 * @param sessId Replaced by the id of the current session
	 * @param other Not used
	 * @param fileNameToAbort Name of the file to abort
	 */
	@Override
	public void abortUploads (String sessId, String other, String fileNameToAbort) {
		sessId = 
			this.getThreadLocalRequest().getSession().getId();
		Validator.getInstance().abortUpload(sessId, fileNameToAbort);
	}


	public String greetServer(String input) {
		String serverInfo = this.getServletContext().getServerInfo();
		String header = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		String reply = new StringBuilder(StringDecoder.decode("")).append(input).append(StringDecoder.decode("")).append(serverInfo).append(StringDecoder.decode("")).append(header).toString();
		return reply;
	}

	/**
	 * Set the relative URL of the failure upload URL. This is the URL to which 
	 * a user would be redirected if there is a failure uploading a file.
	 
	 * @param argFailureUrl
	 */
	public static void setFailureUrl(String argFailureUrl) {
		failureUrl = argFailureUrl;
	}


	/**
	 * Set the relative URL to which files from client would be uploaded
	 * 
	 * @param uploadUrl
	 */
	public static void setUploadUrl(String uploadUrl) {
		AjaxFileUploadServiceImpl.uploadUrl = uploadUrl;
	}


	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		// Get the request object
		HttpServletRequest request = this.getThreadLocalRequest();
		return getUploadingFileStatus (request);
	}

	@Override
	public ConfigParamHolder getConfigParameters() {

		// Prefix that is put in front of the configured URLs
		String rootApp = "";

		// Determine whether to use the prefix from a system property
		String header = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		if (header != null && header.length() > 0) {
			rootApp = System.getProperty("", StringDecoder.decode(""));
			if (rootApp != null && rootApp.equalsIgnoreCase(StringDecoder.decode("")))
				rootApp = "";
		}

		// Determine whether to load support for drag-n-drop
		boolean loadDnD = 
			System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(
					StringDecoder.decode(""));

		// Prefix the upload URL
		final String argUploadUrl = rootApp + 
		AjaxFileUploadServiceImpl.uploadUrl;

		ConfigParamHolder holder = new ConfigParamHolder ();
		holder.setUploadUrl(argUploadUrl);
		holder.setFailureUrl(rootApp + failureUrl);
		holder.setSuccessUrl(rootApp + successUrl);
		holder.setAllowDragDropFileUpload(loadDnD);
		holder.setDndUploadLabelMessage (System.getProperty(StringDecoder.decode(""),
				StringDecoder.decode("")));
		holder.setDndUploadWhenNotSupported (System.getProperty(StringDecoder.decode(""),
				StringDecoder.decode("")));
		holder.setLabelForUserComments (System.getProperty(StringDecoder.decode(""),
				StringDecoder.decode("")));
		holder.setAllowComments (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).
				equalsIgnoreCase(StringDecoder.decode("")));
		holder.setCsrfParamForUpload(StringDecoder.decode(""));

		// Session attributes may override whether comments and drag-n-drop 
		// are allowed
		if (this.getThreadLocalRequest().getSession().getAttribute(
				"") != null) {
			holder.setLandingAreaStyleName(StringDecoder.decode(""));
			holder.setAllowComments(false);
			holder.setAllowDragDropFileUpload(true);
		}
		else if (this.getThreadLocalRequest().getSession().getAttribute(
				"") != null) {
			holder.setLandingAreaStyleName(StringDecoder.decode(""));
			holder.setAllowComments(true);
			holder.setAllowDragDropFileUpload(true);
		}
		else {
			holder.setLandingAreaStyleName(StringDecoder.decode(""));
		}

		// Generate the CSRF token once for this VM and send it to the client
		if (System.getProperty (StringDecoder.decode("")) == null) {
			System.setProperty (StringDecoder.decode(""), 
					new StringBuilder ().append (new SecureRandom().nextLong() & Long.MAX_VALUE).toString());
		}

		holder.setCsrfToken (new StringBuilder ().insert(0, 
				System.getProperty(StringDecoder.decode(""))).toString());

		return holder;
	}

	/** 
	 * Unless a system property says otherwise, a request URL that does not 
	 * start with the module base URL makes the serialization policy be looked 
	 * up relative to the request URL instead.
	 
	 * @param request
	 * @param moduleBaseURL
	 * @param strongName
	 * @return
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy (
			HttpServletRequest request, String moduleBaseURL, String strongName) {

		String requestUrl = request.getRequestURL().toString();

		if (System.getProperty(
				StringDecoder.decode(""), "").equals (
								StringDecoder.decode("")) || 
							requestUrl.toLowerCase().startsWith(moduleBaseURL)) {

			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		}

		int lastSlash = requestUrl.lastIndexOf('/');
		if (lastSlash < requestUrl.length())
			requestUrl = requestUrl.substring(0, lastSlash + 1);

		SerializationPolicy policy = super.doGetSerializationPolicy(request, requestUrl, strongName);

		LoggingFW.log(10000, this, 
				new StringBuilder (StringDecoder.decode("")).
				append (moduleBaseURL).append (StringDecoder.decode("")).append (requestUrl).
				append (StringDecoder.decode("")).append (request.getRequestURL().toString()).
				toString());

		return policy;
	}


	@Override
	public void setFileComment(List <String>fileNames, String comment) {
		String sessId = this.getThreadLocalRequest().getSession().getId();
		Validator.getInstance().setFileComment(
				sessId, fileNames, comment);
	}

	/** 
	 * Set the relative path to redirect to when uploading of files to server 
	 * finishes successfully
	 
	 * @param string
	 */
	public static void setSuccessUrl(String string) {
		successUrl = string;
	}

}
