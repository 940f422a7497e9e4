/*
 * A progress listener that the chunk loop checks before each chunk, so an upload can stop early.
 */
package com.velronia.wefmanager.t;

import com.velronia.commons.callback.ByteProgressListener;

public interface UploadAbortable extends ByteProgressListener{
	boolean isUploadAborted();
}
