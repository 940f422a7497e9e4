package com.velronia.sradef.util;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Returns null if the password is good, otherwise a message describing why it is bad
 */
public class PasswordPolicy {
	static final int LONG_LENGTH_FLAG = 1 << 5;
	static final int MEDIUM_LENGTH_FLAG = 1 << 4;
	static final int LOWERCASE_FLAG = 1 << 1;
	static final int PATTERN_FLAG = 1 << 3;
	static final int UPPERCASE_FLAG = 1 << 0;
	static final int DIGIT_FLAG = 1 << 2;

	public static final int BASIC_FLAGS = MEDIUM_LENGTH_FLAG | UPPERCASE_FLAG | LOWERCASE_FLAG | DIGIT_FLAG | PATTERN_FLAG;
	public static final int STRICT_FLAGS = LONG_LENGTH_FLAG | UPPERCASE_FLAG | LOWERCASE_FLAG | DIGIT_FLAG | PATTERN_FLAG;

	/**
	 * 
	 * @param newPassword Password from the browser
	 * @return null if the password is acceptable, otherwise an error message
	 */
	public String validate(String newPassword){

		int flags = AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 0);
		return validate(newPassword, flags);
	}
	public String validate(String newPassword, int flags){

		if ((flags & LONG_LENGTH_FLAG) == LONG_LENGTH_FLAG){
			if (newPassword==null || newPassword.length()< 12){
				return StringDecoder.xorDecode("");
			}
		}

		if ((flags & MEDIUM_LENGTH_FLAG) == MEDIUM_LENGTH_FLAG){
			if (newPassword==null || newPassword.length()< 8){
				return StringDecoder.xorDecode("");
			}
		}

		if ((flags & UPPERCASE_FLAG) == UPPERCASE_FLAG){
			// Make sure that the password meets all the rules
			if (!containsUppercase(newPassword)){
				return StringDecoder.xorDecode("");
			}
		}

		if ((flags & LOWERCASE_FLAG) == LOWERCASE_FLAG){
			// Make sure that the password meets all the rules
			if (!containsLowercase(newPassword)){
				return StringDecoder.xorDecode("");
			}
		}

		if ((flags & DIGIT_FLAG) == DIGIT_FLAG){
			// Make sure that the password meets all the rules
			if (!containsDigit(newPassword)){
				return StringDecoder.xorDecode("");
			}
		}
		
		if ((flags & PATTERN_FLAG) == PATTERN_FLAG){
			
			if (!RegexUtil.matches(newPassword, StringDecoder.xorDecode(""))){
				return StringDecoder.xorDecode("");
			}
		}

		return null;
	}

	private boolean containsDigit(String pwd){
		for(char c : pwd.toCharArray()) {
			if (Character.isDigit(c)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsLowercase(String pwd){
		for(char c : pwd.toCharArray()) {
			if (Character.isLetter(c) && Character.isLowerCase(c)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsUppercase(String pwd){
		for(char c : pwd.toCharArray()) {
			if (Character.isLetter(c) && Character.isUpperCase(c)) {
				return true;
			}
		}
		return false;
	}
}
