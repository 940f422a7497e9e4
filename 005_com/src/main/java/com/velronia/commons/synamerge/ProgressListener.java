package com.velronia.commons.synamerge;

public interface ProgressListener {

	public void onProgress(int percentComplete);
	
}
