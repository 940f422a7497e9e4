/*
 * Extends the access-log record with a report date, a flag for a placeholder record, ordering by
 * start time and a text filter. Its own inflate reads a line layout that starts with the user
 * e-mail. The two-argument constructor instead runs the base layout and takes the e-mail as a
 * separate argument. Lists of these records sort in ascending start time through compareTo.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class AccessLogHolderBeanByDate extends AccessLogHolderBean implements Comparable<AccessLogHolderBeanByDate>{

	private String reportDate;
	private boolean dummyRecordForSyncribox;
	
	/**
	 * Equal start times give 0, so such records count as tied.
	 */
	@Override
	public int compareTo(AccessLogHolderBeanByDate otherBean){
		//Ascending order by start time
		if(this.startTime < otherBean.startTime){
			return -1;
		}else if(this.startTime == otherBean.startTime){
			return 0;
		}else{
			return 1;
		}
	}
	/**
	 * Calls the base parser explicitly, so the line must follow the seven-token layout without an
	 * e-mail; the e-mail argument is applied afterwards.
	 */
	public AccessLogHolderBeanByDate(String line, String email) throws InvalidInputException {
		super.inflate(line);
		this.setUserEmail(email);
	}
	
	/**
	 * Here inflate resolves to the override below, so the line must carry the e-mail as token 0
	 * and have at least ten tokens.
	 */
	public AccessLogHolderBeanByDate(String line) throws InvalidInputException {
		super();
		inflate(line);
	}

	public void setReportDate(String reportDate) {
		this.reportDate = reportDate;
	}

	public String getReportDate() {
		return reportDate;
	}

	public void setDummyRecordForSyncribox(boolean dummy) {
		this.dummyRecordForSyncribox = dummy;
	}

	public AccessLogHolderBeanByDate() {
		super();
	}
	
	@Override
	protected void inflate(String line) throws InvalidInputException {
    	CommandLine cmd;
    	// Tokens 0 to 9 are all required, including client version and address, which the base
    	// layout treats as optional.
    	if((cmd = new CommandLine(line, "")).tokenCount() < 10) {
    		throw new InvalidInputException(StringDecoder.decode(""));
    	}
    	
        try {
        	//#	email	startTime	endTime		currentInstance		JobNumber		totalFiles		totalBytesTransferred profilename 8--> client version 9-->ip address
        	// 0	1		2			3			4					5				6				7						 8            9
        
        	this.setUserEmail(cmd.token(0));
            startTime 				= Long.parseLong(cmd.token(1));
        	endTime 				= Long.parseLong(cmd.token(2));
        	currentInstanceNumber 	= Integer.parseInt(cmd.token(3));
        	jobNumber 				= Integer.parseInt(cmd.token(4));
        	totalFiles 				= Integer.parseInt(cmd.token(5));
        	totalBytesTransferred 	= Long.parseLong(cmd.token(6));  
        	this.profileName		= cmd.token(7);
        	this.clientVersion		= cmd.token(8);
        	this.clientIP 			= cmd.token(9);
        	// totalErrors and csvFileName stay optional and default to -2 and an empty string.
        	// nextRunAt is not read, so it keeps whatever value the object already held.
        	if(cmd.tokenCount()>= 11 && FileUtil.isNumeric(cmd.token(10))){
        		totalErrors 			= Integer.parseInt(cmd.token(10));
        	}else{
        		totalErrors 			= -2;
        	}
        	
        	if(cmd.tokenCount()>= 12){
        		this.csvFileName		= cmd.token(11);
        	}else{
        		this.csvFileName		= "";
        	}
        } catch(Throwable t) {
            throw new InvalidInputException(StringDecoder.decode("") + t.getMessage());
        }
    }
	
	public boolean isDummyRecordForSyncribox() {
		return dummyRecordForSyncribox;
	}
		

	/**
	 * Whether the record holds the given text in its user's e-mail or name, its profile or its client's address
	 * (every record matches an empty or missing text).
	 */
	public boolean matchesFilter(String text) {
		if (text == null || text.isEmpty()) {
			return true;
		}
		String t = text.toLowerCase();
		// Both sides are lowercased, so the match ignores case, and null fields are skipped.
		for (String field : new String[] { userEmail, usersFullName, profileName, clientIP }) {
			if (field != null && field.toLowerCase().contains(t)) {
				return true;
			}
		}
		return false;
	}
}
