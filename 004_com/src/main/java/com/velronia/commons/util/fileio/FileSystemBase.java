package com.velronia.commons.util.fileio;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Utility class for general use across all file system related classes
 */
public class FileSystemBase {
	public File getRoot (File arg_file) {
		return findRoot(arg_file, 1);
	}
	/**
	 * To branch off command depending of the OS
	 * @param arg_file File to run the system command on.
	 */
	public void runSystemCommand (File arg_file)  {

		// Return immediately if this is running on Mac
		if (SystemProperties.isMac()) return;
		
		// It then runs the following command
		
		String [] l_cmd = new String [] {
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				arg_file.getAbsolutePath()
		};
		ProcessRunner l_processRunner = new ProcessRunner();
		StringBuffer l_buffer1 = new StringBuffer();
		StringBuffer l_buffer2 = new StringBuffer();
		int l_result = l_processRunner.runCapture2(l_cmd, l_buffer1, l_buffer2, 10000);
		if (l_result == 0) {
			//  It has worked, return
			LoggingFW.log(20000, this,  StringDecoder.decode("") +arg_file.getAbsolutePath());
			return;
		}	
		
		//  It has not worked, log it 
		LoggingFW.log(30000, this, StringDecoder.decode("") + arg_file.getAbsolutePath() + StringDecoder.decode("") + l_buffer1.toString() + StringDecoder.decode("") +  l_buffer2.toString());
	}
	
	/**
	 * Recursively finds the root file object on the given file object.
	 * 
	 * @param arg_file
	 * @return the root, or <code>null</code> if the path is too deep
	 */
	private File findRoot (File arg_file, int arg_count) {

		// Guard against probable infinite loops
		if (arg_count > 512) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + arg_file.getAbsolutePath() + StringDecoder.decode(""));
			return null;
		}

		File l_newFile = null;
		if ((l_newFile = arg_file.getParentFile()) == null) {
			return arg_file;
		} else {
			return findRoot (l_newFile, arg_count + 1);
		}
	}
}
