package com.velronia.commons.util.net.smtp;

/**
 * Parses a return code looking for enhanced SMTP code such as 4.1.8.
 */
public class EnhancedSmtpCodeParser {
	public enum ClassType { SUCCESS, PERSISTENT_TRANSIENT_FAILURE, PERMANENT_FAILURE, UNKNOWN }

	private int statusClass;
	private int subject;
	private int detail;
	private boolean valid;
	
	/****************************************************************************************

		Creates a new EnhancedSmtpCodeParser to parse the given line.
		
	    @param returnedLine returns from the smtp server such as "200 OK" or "200
	           1.6.0". A null value leaves the parser invalid.

	 ****************************************************************************************/
	public EnhancedSmtpCodeParser(String returnedLine) {
		parse(returnedLine);
	}

	/****************************************************************************************
	
	    Class types is as follows:
	           2 - sucess        (success)
	           4 - tempfail      (persistent transient failure)
	           5 - permfail      (permanent failure)
	
	 ****************************************************************************************/
	public ClassType getClassType(){
		if (statusClass == 2){
			return EnhancedSmtpCodeParser.ClassType.SUCCESS;
		}else if (statusClass == 4){
			return EnhancedSmtpCodeParser.ClassType.PERSISTENT_TRANSIENT_FAILURE;
		}else if (statusClass == 5){
			return EnhancedSmtpCodeParser.ClassType.PERMANENT_FAILURE;
		}
		return EnhancedSmtpCodeParser.ClassType.UNKNOWN;
	}
	
	private void parse(String returnedLine){
		if (returnedLine==null)return;
		returnedLine = returnedLine.trim();
		final String sample = "200 1.2.3";
		if (returnedLine.length()<sample.length())return;
		final String partial = returnedLine.substring(0, sample.length());
		final String regex = "[\\d]{3} [\\d]\\.[\\d]\\.[\\d]";
		if (!partial.matches(regex))return;
		
		try{
			statusClass= Integer.parseInt(returnedLine.charAt(4) + "");
			subject    = Integer.parseInt(returnedLine.charAt(6) + "");
			detail     = Integer.parseInt(returnedLine.charAt(8) + "");
			
			if (!(statusClass==2||statusClass==4||statusClass==5))return;
			valid  = true;
		}catch (NumberFormatException nfe){
		}
	}

	public int getDetail() {
		return detail;
	}


	public int getStatusClass() {
		return statusClass;
	}


	public int getSubject() {
		return subject;
	}


	public boolean isValid() {
		return valid;
	}


	public void setDetail(int detail) {
		this.detail = detail;
	}


	public void setStatusClass(int statusClass) {
		this.statusClass = statusClass;
	}


	public void setSubject(int subject) {
		this.subject = subject;
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
}
