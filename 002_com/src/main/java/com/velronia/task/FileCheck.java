package com.velronia.task;

import java.io.File;

/**
 * An object implementing this interface can be used when a client needs to check if a file is ok. 
 */
public interface FileCheck {
	
	public boolean check(File f, long MaxStartKiloBytes, long maxBytes, int bufferSize, boolean threaded);

}
