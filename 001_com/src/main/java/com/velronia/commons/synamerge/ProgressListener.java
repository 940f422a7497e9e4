package com.velronia.commons.synamerge;

import java.io.File;

/**
 * This is a listener which can be called back as the synamerge utility works
 * through the merging task
 */
public interface ProgressListener {

	public void onStart();
	
	public void reportProgress(long bytesProcessed);
	
	public void reportBytes(long bytesProcessed);
	
	public void reportCount(int matches);
		
	public void reportOffset(long offset);
	
	public void reportIndex(int i);
	
	public void reportStep(int matchType);
	
	public void onFile(File f);
}
