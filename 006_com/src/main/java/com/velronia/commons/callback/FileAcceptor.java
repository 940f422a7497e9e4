package com.velronia.commons.callback;

import java.io.File;

public interface FileAcceptor {
	
	/**
	 * 
	 * @param file The file being sent to the callback handler
	 * @param no Index of the file
	 */
	public void accept(File file, int no);

}
