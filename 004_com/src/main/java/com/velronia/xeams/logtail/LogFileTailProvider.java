package com.velronia.xeams.logtail;

import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.ajaxtail.server.DefaultTailProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class LogFileTailProvider extends DefaultTailProvider implements TailProvider {

	/** 
	 * This method should return an array of <code>LogFileHolder</code> objects; one object 
	 * for each matching file in the directory. 
	 */
	@Override
	public LogFileHolder[] fetchFileList(HttpServletRequest req) {
		List<LogFileHolder> interimFileList = new ArrayList<LogFileHolder>(20);
		LogFileHolder logFile;
		File []files = new File(StringDecoder.decode("")).listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(StringDecoder.decode(""))) {
				logFile = new LogFileHolder();
				logFile.setFileDisplayName(files[i].getName());
				logFile.setFileKey(files[i].getName());
				interimFileList.add(logFile);
			}
		}
		return interimFileList.toArray(new LogFileHolder[] {});
	}	
		
	/** Returns the file with the given name inside the directory; returns INVALID_FILE if 
	 * the name is null or is not a plain file name.
	 * 
	 * @param logFileName name of the file to return
	 * @return the file inside the directory, or INVALID_FILE
	 */
	
	@Override
	protected File getFileFromKeyValue(String logFileName) {	
		if (logFileName == null) {
			return DefaultTailProvider.INVALID_FILE;
		}
		// Only plain file names are accepted, so the key cannot leave the directory
		if (!new File(logFileName).getName().equals(logFileName)) {
			return DefaultTailProvider.INVALID_FILE;
		}
		return new File(StringDecoder.decode(""), logFileName);
	}	

	
}
