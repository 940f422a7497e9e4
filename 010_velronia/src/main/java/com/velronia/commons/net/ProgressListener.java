package com.velronia.commons.net;

public interface ProgressListener{

	/**
	 * Called whenever data is read from the server. Returning false aborts the download. 
	 */
	public boolean onProgress( long total, long current, int delta );

}
