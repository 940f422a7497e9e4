package com.velronia.xeams.logviewer;

import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.ajaxtail.server.DefaultTailProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * An implementation of the TailProvider interface, built on the
 * DefaultTailProvider.
 */

public class LogFileTailProvider extends DefaultTailProvider implements TailProvider {
	/**
	 * A helper method, receives the fileKey as provided in the
	 * LogFileHolder (in the fetchFileList method) and sets up the
	 * correct file. 
	 * 
	 * @param fileKey
	 * @return the file for the key, or INVALID_FILE when the key is null
	 */
	protected File getFileFromKeyValue(String fileKey) {
		if (fileKey == null) {
			return INVALID_FILE;
		} else {
			// only the plain file name is used, so a key cannot leave the log directory
			return new File(StringDecoder.decode(""), new File(fileKey).getName());
		}
	}

	/**
	 * Generates and returns a list of files to be display on the File
	 * Selection Box. <P>
	 * 
	 * Though the HttpServletRequest object passed as an argument to this
	 * method is the Http request object associated with the request,
	 * generally speaking, calling any method on this object should be called 
	 * in rare occassions.  However if you intend to impose some filtering rules
	 * (based on parameters such as the client's host address, you can,
	 * for example, refuse to work for certain host by simply returning
	 * zero files.   
	 * 
	 * @param request HttpServletRequest object, see this API for more details.
	 * @return an array of LogFileHolder objects to be displayed on the File
	 * Selection Box.   
	 * @see com.velronia.ajaxtail.client.LogFileHolder
	 */
	public LogFileHolder[] fetchFileList(HttpServletRequest request) {
		// Extract the list of files under the log directory
		// Prepare a list of LogFileHolder objects 
		// Return the array back.

		List /*<LogFileHolder>*/ llist = new ArrayList(20);
		LogFileHolder lfh = null;

		File logDir = new File(StringDecoder.decode(""));
		File[] files = logDir.listFiles(); 
		for (int i=0; i< files.length; i++) {
			if (files[i].getName().endsWith(StringDecoder.decode(""))) {
				lfh = new LogFileHolder();
				lfh.setFileDisplayName(files[i].getName());
				lfh.setFileKey(files[i].getName());
				llist.add(lfh);
			}
		}

		return (LogFileHolder[]) llist.toArray(new LogFileHolder[0]);
	}
}
