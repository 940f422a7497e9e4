/*
 * Holds one access-log record of a sync job run: its timing, counts, profile, client version,
 * client address, error count, CSV file name and next run time. A record is built either empty,
 * through the setters, or from one text line, which inflate splits into tokens and reads by
 * position. printLog writes the fields back out in that same position order. Display getters turn
 * missing or non-positive values into fallback strings rather than null, and timestamps stay as
 * millisecond longs until they are formatted.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class AccessLogHolderBean {

	protected String userEmail, usersFullName, clientVersion, csvFileName, profileName, clientIP;
    protected long nextRunAt, startTime, endTime,totalBytesTransferred; 
    protected int jobNumber, currentInstanceNumber, totalFiles, totalErrors;

    /**
     * Placed between fields by printLog, and returned by getClientIP when no address is set.
     */
    protected static final String NOT_AVAILABLE = "";
    
    public long getEndTime() {
		return endTime;
	}
	
    
	/**
	 * Parses the line at once, so a malformed line makes construction fail with
	 * InvalidInputException.
	 */
	public AccessLogHolderBean(String line) throws InvalidInputException {
        inflate(line);
    }

	
	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	public String getUsersFullName() {
		return usersFullName;
	}
	public void setTotalErrors(int totalErrors) {
		this.totalErrors = totalErrors;
	}
	
	public String getRanFor(){
		// Both times must be positive. For start 1000 and end 61000, the elapsed 60000 ms is
		// formatted; otherwise a fixed fallback text is returned.
		if(this.endTime > 0  && this.startTime > 0){
			return FileUtil.formatDuration(endTime-startTime);
		}else{
			return StringDecoder.decode("");
		}
	}
	public String getCsvFileName() {
		return csvFileName;
	}
	public void setClientVersion(String version){
		this.clientVersion = version;
	}
	
	public String getClientVersion(){
		if(clientVersion == null){
			return "";
		}else{
			return clientVersion;
		}
	}

	public String getProfileName() {
		
    	if(this.profileName == null) {
    		return StringDecoder.decode("");
    	}else {
    		return profileName;
    	}
	}
	
	/**
	 * The e-mail wins only when it passes isValidEmail. Otherwise the full name is used, and an
	 * empty string is returned when that is null too.
	 */
	public String getUserEmailOrFullName(){
		
		if(getUserEmail() == null){
			if(getUsersFullName()==null){
				return "";
			}else{
				return getUsersFullName();
			}
		}else{
			if(JavaMailWrapper.isValidEmail(getUserEmail())){
				return getUserEmail();
			}else{
				if(this.getUsersFullName() == null){
					return "";
				}else{
					return getUsersFullName();
				}			
			}
		}
	}
 

	public String getStartTimeString() {
		// Zero or negative means the start was never recorded, so a fallback text is shown instead
		// of a formatted date.
		if(startTime <= 0) return StringDecoder.decode("");
		return FileUtil.formatDateTime(startTime);
	}

	public String getUserEmail() {
		return userEmail;
	}

	public int getCurrentInstanceNumber() {
		return currentInstanceNumber;
	}

	public String getEndTimeString() {
		// Same rule as the start time: an unset end time shows the fallback text.
		if(endTime <= 0) return StringDecoder.decode("");
		return FileUtil.formatDateTime(endTime);
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public void setCsvFileName(String csvFile) {
		this.csvFileName = csvFile;
	}

	public String getClientIP() {
		
    	if(this.clientIP == null) {
    		return NOT_AVAILABLE;
    	}else {
    		return clientIP;
    	}
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	public void setEndTime(long endTimeMillis) {
		endTime = endTimeMillis;
	}
	public int getTotalErrors() {
		return totalErrors;
	}
	
	public long getStartTime() {
		return startTime;
	}
	public long getNextRunAt() {
		return nextRunAt;
	}
	
	public String getTotalBytesTransferredString(){
		return FileUtil.formatBytes(totalBytesTransferred);
		
	}
	public void setUsersFullName(String usersFullName) {
		this.usersFullName = usersFullName;
	}
	public void setTotalBytesTransferred(long totalBytesTransferred) {
		this.totalBytesTransferred = totalBytesTransferred;
	}
	
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	public AccessLogHolderBean() {
		super();
	}
	
	public void setCurrentInstanceNumber(int currentJobNumber){
		this.currentInstanceNumber = currentJobNumber;
	}
	public void setStartTime(long startTimeMillis) {
		this.startTime = startTimeMillis;
	}
	
	public void setNextRunAt(long nextRunMillis) {
		this.nextRunAt = nextRunMillis;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}


    	
    protected void inflate(String line) throws InvalidInputException {
    	CommandLine cmd;
    	// At least seven tokens are needed for the fixed fields 0 to 6. Tokens 7 to 11 are
    	// optional and read only when present.
    	if((cmd = new CommandLine(line, "")).tokenCount() < 7) {
    		throw new InvalidInputException(StringDecoder.decode(""));
    	}
    	
        try {
        	//#	startTime	endTime		currentInstance		JobNumber		totalFiles		totalBytesTransferred profilename
        	// 0	1			2			3					4				5				6		
        	
        	startTime 				= Long.parseLong(cmd.token(0));
        	endTime 				= Long.parseLong(cmd.token(1));
        	currentInstanceNumber 	= Integer.parseInt(cmd.token(2));
        	jobNumber 				= Integer.parseInt(cmd.token(3));
        	totalFiles 				= Integer.parseInt(cmd.token(4));
        	totalBytesTransferred 	= Long.parseLong(cmd.token(5));    
        	this.profileName		= cmd.token(6);
        	// Missing optional tokens get defaults. A nine-token line sets clientVersion from
        	// token 7 and clientIP from token 8, while totalErrors and nextRunAt become -2 and
        	// csvFileName empty.
        	if(cmd.tokenCount()>= 8){
        		clientVersion 		= cmd.token(7);
        	}else{
        		clientVersion 		= "";
        	}
        	
        	if(cmd.tokenCount()>= 9){
        		clientIP			= cmd.token(8);
        	}else{
        		clientIP			= "";
        	}
        	
        	// A tenth token that is not numeric is passed over rather than failing the parse,
        	// which leaves totalErrors at -2.
        	if(cmd.tokenCount()>= 10 && FileUtil.isNumeric(cmd.token(9))){
        		totalErrors 		= Integer.parseInt(cmd.token(9));
        	}else{
        		totalErrors 		= -2;
        	}
        	
        	if(cmd.tokenCount()>= 11){
        		csvFileName 		= cmd.token(10);
        	}else{
        		csvFileName 		= "";
        	}
        	// Unlike the error count, a twelfth token is parsed without a numeric check, so a
        	// non-numeric value there fails the whole line.
        	if(cmd.tokenCount()>= 12){
        		nextRunAt 			= Long.parseLong(cmd.token(11));
        	}else{
        		nextRunAt 		    = -2;
        	}
        } catch(Throwable t) {
            throw new InvalidInputException(StringDecoder.decode("") + t.getMessage());
        }
    }

	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	/**
	 * Emits the twelve fields in the order inflate reads tokens 0 to 11. A null or blank
	 * csvFileName is first replaced with NOT_AVAILABLE in the object itself, so this call changes
	 * state.
	 */
	public String printLog(){
		if(this.csvFileName == null || this.csvFileName.trim().length() == 0){
    		this.csvFileName = NOT_AVAILABLE;
    	}
    	return /*start time*/ startTime + NOT_AVAILABLE + /*end time*/ endTime +NOT_AVAILABLE+ 
    			 /*current instance*/	currentInstanceNumber +NOT_AVAILABLE+ /*JobNumber*/ jobNumber +NOT_AVAILABLE+
			  /*totalFiles*/  totalFiles +NOT_AVAILABLE+ /*totalBytesTransferred*/ totalBytesTransferred + 
			  NOT_AVAILABLE+ /* Profile Name */ profileName+NOT_AVAILABLE+ /*Client APP Version */ clientVersion+
			  NOT_AVAILABLE+ /* Client IP address */ clientIP+NOT_AVAILABLE+ /* Total errors */ 
			  totalErrors+ NOT_AVAILABLE+ /* CSV File name */ csvFileName+NOT_AVAILABLE+ /* Next run time */nextRunAt;
    		
    	
	}
	public int getJobNumber() {
		return jobNumber;
	}
	

}
