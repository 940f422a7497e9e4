package com.velronia.xeams.bean;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class UserFilterRule {

	public static final String OPP_CONTAINS = "Contains";
	public static final String OPP_IS = "";
	public static final String OPP_STARTS_WITH = "Starts with";
	public static final String OPP_ENDS_WITH = "Ends with";
	public static final String OPP_LESS_THAN = "Less than";
	public static final String OPP_GREATER_THAN = "Greater than";
	public static final String OPP_ANY_VALUE = "Any value";

	public static final int FIELD_TO = 1;
	public static final int FIELD_CC = 2;
	public static final int FIELD_TO_OR_CC = 3;
	public static final int FIELD_BODY = 4;
	public static final int FIELD_SUBJECT = 5;
	public static final int FIELD_SCORE  = 6;
	public static final int FIELD_AGE_IN_DAYS = 7;
	public static final int FIELD_FROM = 8;
	public static final int FIELD_SIZE = 9;
	public static final int FIELD_IS_GOOD = 10;
	public static final int FIELD_IS_POSSIBLE_SPAM = 11;
	public static final int FIELD_IS_SPAM = 12;

	private String searchStr;
	private boolean enabled;
	private String operator;
	private int fieldName;

	public static String getFieldNameFromId(int id) {
		switch(id) {
		case FIELD_FROM:
			return "From";
		case FIELD_TO:
			return  "";
		case FIELD_SUBJECT: 
			return "Subject";
		case FIELD_BODY: 
			return "Body";
		case FIELD_CC:
			return "CC";
		case FIELD_TO_OR_CC:
			return StringDecoder.k("");
		case FIELD_AGE_IN_DAYS:
			return StringDecoder.k("");
		case FIELD_SIZE:
			return StringDecoder.k("");
		case FIELD_IS_GOOD:
			return StringDecoder.k("");
		case FIELD_IS_POSSIBLE_SPAM:
			return StringDecoder.k("");
		case FIELD_IS_SPAM:
			return StringDecoder.k("");
		}
		
		return StringDecoder.k("");
	}

	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public void setFieldName(int fieldName) {
		this.fieldName = fieldName;
	}
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public boolean match( MailParser message, int location ) {
		
		// lets take these cases first
		if (this.fieldName == FIELD_IS_GOOD && location == 1 ) {
			return true;
		}
		
		if (this.fieldName == FIELD_IS_POSSIBLE_SPAM && location == 2 ) {
			return true;
		}
		
		if (this.fieldName == FIELD_IS_SPAM && location == 0 ) {
			return true;
		}
		
		// This system property can restrict filtering to messages classified as good (location 1);
		// spam and possible spam messages are then never matched
		if ( System.getProperty("filtering.restricted.to.good.emails", StringDecoder.k("")).equals(StringDecoder.k(""))) {
			if (location == 2 || location == 0) {	// 0 or 2 -> spam and possible spam
				return false;
			}
		}
				
		// if there is no search string, we dont match
		if (this.searchStr == null) {
			return false;
		}
		
		// the "any value" marker is always treated as a match
		if ( this.searchStr.equals("$$ANY_VALUE$$")) {
			return true;
		}
		
		// value to search in; null means no match
		String target = null;
		String pattern = searchStr.toLowerCase();
		
		// get the value (probably 'To', 'CC', etc.)
			
		// From  ------------------------------------------------------------------------------------------------------------------- 
		if ( this.fieldName == FIELD_FROM ) {
			// we are interested in the from
			target = message.getFromEmail(); 
		}
			
		// To  ------------------------------------------------------------------------------------------------------------------- 
		else if (this.fieldName == FIELD_TO ) {
			// Targets are in TO
			target = message.getHeader("", ","); 
		}
		
		// CC  -------------------------------------------------------------------------------------------------------------------
		else if (this.fieldName == FIELD_CC ) {
			target = message.getHeader("", ",");
		}
		
		// To/CC
		else if ( this.fieldName == FIELD_TO_OR_CC ) {
			String cc = null;
			target = message.getHeader("", ",");
			if ( (cc = message.getHeader("", ",")) != null ) {
				if ( target == null ) {
					target = cc;
				} else {
					target = target + " " + cc;
				}
			}				
		}
		
		// Age
		else if (this.fieldName == FIELD_AGE_IN_DAYS ) {
			
			Date d = message.getSentDate();
							
			// if the date in the message is null, dont do anything
			if ( d != null ) {
				
				// calculate the age of message using the searchStr and date of message					
				GregorianCalendar gc = new GregorianCalendar();
				try {
					gc.add(GregorianCalendar.DATE, Integer.parseInt(searchStr) * -1);
					if ( d.before(gc.getTime()) ) {
						return true;
					}

				} catch (NumberFormatException nfe) {
					LoggingFW.log(40000, this, StringDecoder.k(""));
				}
			}
		}
		
		// Body  ------------------------------------------------------------------------------------------------------------------- 
		else if (this.fieldName == FIELD_BODY ) {
			target = message.getTrimmedBody(); 
		}
		
		// Subject  --------------------------------------------------------------------------------------------------------------- 
		else if (this.fieldName == FIELD_SUBJECT ) {
			target = message.getSubject(); 
		}else if (this.fieldName == FIELD_SIZE ) {

			 try {
				long i = Integer.parseInt(searchStr);
				if ( i < message.getOriginalRawMessage().length ) {
					return true;
				}
			} catch (Exception e) {					
			}				
		}
		
		
		// perform the check for match
		if (target != null) {
			if ( target.toLowerCase().indexOf(pattern) >= 0 ) {
				return true;
			}
		}
				
		return false;
	}

	public int getFieldName() {
		return fieldName;
	}

	public String getSearchStr() {
		return searchStr;
	}

	public String getOperator() {
		return operator;
	}
}
