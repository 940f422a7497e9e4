package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * This is the service that is used for various purposes associated with file uploads.
 * This service supports both Drag n' Drop as well as Normal form file uploads.
 */
@RemoteServiceRelativePath("fileupload")
public interface AjaxFileUploadService extends RemoteService {
	
	ConfigParamHolder getConfigParameters();
	
	UploadingFileStatus getUploadingFileStatus();
	
	void setFileComment(List<String> fileName, String comments);
	
	void abortUploads(String sid, String user, String fileName);
}
