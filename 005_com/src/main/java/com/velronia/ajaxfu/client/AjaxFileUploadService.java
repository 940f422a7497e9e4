package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * This contains only the Front End side methods for communicating with the server.
 * 
 */
@RemoteServiceRelativePath("fileupload")
public interface AjaxFileUploadService extends RemoteService {




	/**
	 * Set the comment for the files that were uploaded
	 * @param fileNames filenames which were uploaded using Drag & Drop that match this comment
	 * @param comment the string containing the comment
	 */
	void setFileComment(List<String> fileNames, String comment);
	
	/**
	 * This method is called from the front end to abort the uploads of the
	 *  listed files.
	 */
	void abortUploads(String userName, String isAdmin, String fileNameCSV);



	/**
	 * Gets the status of the current file being uploaded. If there is not current
	 *  file being uploaded, the method returns null.
	 *  
	 * @return status of the current file being uploaded, if any
	 */
	UploadingFileStatus getUploadingFileStatus();


	/**
	 * Called from the client side to get a list of parameters from the server side file.
	 *  This method is called when the page gets loaded.
	 */
	ConfigParamHolder getConfigParameters();


}
