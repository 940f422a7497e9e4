/*
 * Checks a password against rules chosen by bits in an integer configuration value, and returns
 * the message for the first rule it breaks, or null when every enabled rule passes.
 * validatePassword reads that integer from AppConfig and passes it to validateWithRules, which
 * tests the flags in a fixed order using the character-scanning helpers.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.config.AppConfig;

public class PasswordPolicy {

	
	/**
	 * Bit masks that are combined with OR in the configuration value; for example 17 (16 | 1) asks
	 * for at least eight characters and one uppercase letter.
	 */
	static final int REGEX_FLAG = 8, //=0x0008;
			LENGTH_12_FLAG = 32, //=0x0020;
			DIGITS_FLAG = 4, //=0x0004;
			LOWERCASE_FLAG = 2, //=0x0002;
			UPPERCASE_FLAG = 1, //=0x0001;
			LENGTH_8_FLAG = 16; //=0x0010;
	
	
	
	private boolean hasLowercase(String pw) {
		char[] chars = pw.toCharArray();
		for (char c : chars) {
			if (Character.isLetter (c)&& Character.isLowerCase(c)) {
				return true;
			}			
		}
		return false;
	}

	public String validatePassword (String password) {
		// A missing setting defaults to 0, so no flag is set and the result is null for any
		// password.
		return validateWithRules (password, AppConfig.getInstance().getIntValue(unnamed.I.C(""), 0));
							
	}
	
	/**
	 * The checks run in this order and stop at the first failure: with conf 17, "abcdefgh" passes
	 * the length check and then fails at uppercase, returning that message.
	 */
	String validateWithRules (String password, int conf){
		
        if ((conf & LENGTH_12_FLAG) == LENGTH_12_FLAG) {
        	if (password == null || password.length() < 12) {
        		return unnamed.I.C("");
        	}
        }        

        if ((conf & LENGTH_8_FLAG) == LENGTH_8_FLAG) {
        	if (password == null || password.length() < 8) {
        		return unnamed.I.C("");
        	}
        }        
        
        if ((conf & UPPERCASE_FLAG) == UPPERCASE_FLAG) {
        	if (hasUppercase (password) == false){
        		return unnamed.I.C("");
        	}
        }
        
        if ((conf & LOWERCASE_FLAG) == LOWERCASE_FLAG) {
        	if (hasLowercase (password) == false){
        		return unnamed.I.C("");
        	}
        }

        if ((conf & DIGITS_FLAG) == DIGITS_FLAG) {
        	if (hasDigit (password) == false){
        		return unnamed.I.C("");
        	}
        }
        
        if ((conf & REGEX_FLAG) == REGEX_FLAG) {
        	if (com.velronia.commons.util.regex.RegexUtils.contains(password, unnamed.I.C("")) == false) {
        		return unnamed.I.C("");	
        	} 			
        }
        
        
        
		return null;
		
		
	}

	private boolean hasDigit(String pw) {
		char[] chars = pw.toCharArray();
		for (char c : chars) {
			if (Character.isDigit (c)) {
				return true;
			}			
		}
		return false;
	}

	private boolean hasUppercase(String pw) {
		char[] chars = pw.toCharArray();
		for (char c : chars) {
			if (Character.isLetter (c)&& Character.isUpperCase(c)) {
				return true;
			}			
		}
		return false;
	}
}
