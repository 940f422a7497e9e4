package com.velronia.sradef.handler;

import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.StringDecoder;

/** 
 * Purpose: Lists the log files and shows the contents of any log file
 */

public class LogViewer extends PageHandler {

	/**
	 * List the log files on the disk
	 */
	private void listLogFiles() {
		File logFolder = new File( StringDecoder.L("") );
		File[] logFiles = logFolder.listFiles();
		List<File> logFilesToShow = new ArrayList<File>(logFiles.length);
		for(int i = 0; i < logFiles.length;i++) {
			if( logFiles[i].getName().endsWith(StringDecoder.L("")) ) {
				logFilesToShow.add( logFiles[i] );
			}
		}
		Collections.sort(logFilesToShow, new Comparator<File>()
		{
			@Override
			public int compare(File f1, File f2) {
				return (f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()));
			}
		});
		request.setAttribute("", logFilesToShow);
		
		dispatchToJsp(StringDecoder.L(""));
	}
	/**
	 * Show the last lines of the requested log file
	 */
	private void showLog() {
		String fileName = request.getParameter(StringDecoder.L(""));
		String filter = request.getParameter(StringDecoder.L(""));
		int lines = FileUtil.truncate(request.getParameter(StringDecoder.L("")), 200);
		String contents = readLogTail(fileName, lines, filter);
		if(contents != null) {
			displayText(contents);
		}
	}
	@Override
	public boolean handle() {
		String operation = request.getParameter(StringDecoder.L(""));
		if(operation != null && operation.equals(StringDecoder.L(""))) {
			showLog();
		}else {
			listLogFiles();
		}
		return false;
	}

	/**
	 * Read the last specified lines from a file.
	 * @param fileName
	 */
	private String readLogTail(String fileName, int lines, String filter) {
		// Only files directly inside the log folder may be read
		File f = new File(StringDecoder.L("") , new File(fileName).getName());

		if(f.exists() == false) {
			request.setAttribute("", StringDecoder.L(""));
			listLogFiles();
			return null;
		}

		return (new FileTail( f )).tailSimple( lines, filter, false);

	}
}
