package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AttachmentLogHolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

import unnamed.StringDecoder;

/**
 * Reads the log file containing details about attachments.
 *
 */
public class AttachmentLogReader {

	public static final String ATTACHMENT_EXT = ".attmt";
	
	/**
	 * Returns the path of the attachments log for yesterday 
	 * @return String
	 */
	public static String getYesterdayLogPath( int msgType ) {
		return buildLogPath( msgType, TGlob.calculateDateString( -1 )) ;
	}
	
	/**
	 * Returns the path of the attachments log for today
	 * @return String
	 */
	public static String getTodayLogPath( int msgType ) {
		return buildLogPath( msgType, TGlob.calculateDateString()) ;
	}
	
	/**
	 * Reads the Attachment Log from disk.
	 * @param inputMode int
	 * @param dateStr String
	 * @param msgType int,			-1 for all messages
	 * @param fileNameSelector String	Wildcard pattern for the file name, matched case insensitively
	 * @return List
	 */
	public List<AttachmentLogHolder> readAttachmentLog( int inputMode, String dateStr, int msgType, String fileNameSelector) {
		List<AttachmentLogHolder> result = new ArrayList<AttachmentLogHolder>();   
		WildcardFileFilter filter = null;
		if (fileNameSelector != null && fileNameSelector.length() > 0) {
			filter = new WildcardFileFilter(fileNameSelector, IOCase.INSENSITIVE);
		}

		String filePath = buildLogPath( inputMode, dateStr );
		File logFile = new File( filePath );
		
		if (logFile.exists()) {
			try {
				FileReader reader = new FileReader(logFile);
				LineNumberReader myReader =  new LineNumberReader( reader );
				
				String line = null;
				while ((line = myReader.readLine()) != null) {
					AttachmentLogHolder holder = new AttachmentLogHolder(line);
					if (holder.isValid()) {
						if (msgType != -1) {
							if  (msgType != holder.getMsgType())
								continue;
						}
						if (filter != null) {
							if (filter.accept(null, holder.getFileName()))
								;	//	No op
							else 
								continue;	//	Not accepted. 
						}
						holder.setDateStr(dateStr);
						result.add(holder);
					}
				}
				myReader.close();

			} catch (IOException iox) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + logFile + StringDecoder.decode("") + iox.getMessage());
			}
		}
		
		return result;
	}

	/**
	 * Builds the path of the attachment log for the given input mode and date.
	 * @param inputMode
	 * @param dateStr
	 * @return String
	 */
	public static String buildLogPath(int inputMode, String dateStr) {
		StringBuilder sb = new StringBuilder();
		sb.append(ReportsManager.getBaseDirectory()).append("");
		sb.append(inputMode).append("").append(dateStr);
		sb.append(ATTACHMENT_EXT);
		return sb.toString();
	}
}
