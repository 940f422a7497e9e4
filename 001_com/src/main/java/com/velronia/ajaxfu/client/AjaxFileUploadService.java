/*
 * Declares the server calls the upload widget makes over GWT RPC at the relative path fileupload:
 * configuration first, then file comments, then status polling.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * <p>
 * The client side stub for the RPC service.
 * </p>
 */
@RemoteServiceRelativePath("fileupload")
public interface AjaxFileUploadService extends RemoteService {
	
	void setFileComment(List<String> fileNames, String comment);
	  
	void abortUploads(String field, String message, String keyName);
	
	/**
	 * Polled each second while the status window shows; a null result is treated as done, hiding
	 * the window and opening any success URL.
	 */
	UploadingFileStatus getUploadingFileStatus();
	
	ConfigParamHolder getConfigParameters();
}
