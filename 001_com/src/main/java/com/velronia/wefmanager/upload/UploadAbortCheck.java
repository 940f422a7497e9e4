package com.velronia.wefmanager.upload;

import com.velronia.commons.callback.CopyProgressListener;

/** Interface defines a listener to 
 * check if an upload needs to be aborted. 
 */
public interface UploadAbortCheck extends CopyProgressListener {

	/**
	 * @return true if the upload should be stopped
	 */
	public boolean isUploadAborted();
	
}
