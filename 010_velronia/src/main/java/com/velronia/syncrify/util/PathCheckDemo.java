/*
 * Checks whether path strings can be resolved by the file system. isValidPath builds a File and
 * asks for its canonical form, turning any failure into false and, if a buffer is given, an
 * appended message. main chooses one of two groups of four checks from a system property, prints
 * an outcome for each, and includes a random 300-character alphanumeric name built by randomString
 * through randomBetween.
 */
package com.velronia.syncrify.util;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

public class PathCheckDemo {
		
	/**
	 * Returns a uniformly chosen int in the inclusive range between a and b, swapping them first
	 * so either order works; for a=5, b=2 the range becomes 2..5, and Math.random()*4 truncated
	 * gives 0..3, plus 2.
	 */
	private static int randomBetween( int a, int b) {
		if ( a > b) {
			int c = a;
			a = b;
			b = c;
		}
		return (int)(Math.random()*(b-a+1)) + a;
	}
	
	/**
	 * Return a random string of digits, capital or small letters of the length "length"
	 */
	private static String randomString(int length) {
		if (length < 1)  return "";

		char[] chars = new char[62];
		StringBuffer s = new StringBuffer(length);

		int a = 0;
		// Walks '0' to 'z' and skips ':' through '@' and '[' through '`', leaving 10 digits, 26
		// capitals and 26 small letters, exactly the 62 slots of chars.
		for (char c = '0'; c <= 'z'; c++) {
			if ( (c < ':' || c > '@') && ( c < '[' || c > '`')) {
				chars[a++]  = c;
			}
		}

		for (int i = 0; i < length; i++) {
			// chars.length-1 is 61, so every drawn index stays in bounds.
			s.append(chars[randomBetween(0, chars.length-1)]);
		}

		return s.toString();
	}
	
	
	
	public static boolean isValidPath(String p, StringBuffer errorMsg) {
		try {
			File f = new File(p);
			// Only whether this throws matters; the canonical file itself is discarded.
			f.getCanonicalFile();
			return true;
		} catch (IOException io) {
			// this could be because of many different, IO exception
			if (null != errorMsg) {
				errorMsg.append(io.getMessage());
			}
			return false;

		}  catch (Throwable t) {
			if (null != errorMsg) {
				errorMsg.append(t.getMessage());
			}
			return false;
		}
	}

	public static boolean isValidPath(String p) {
		// Same check without a message buffer, so failure details are dropped.
		return isValidPath(p, null);
	}
	

	
	//***********************************************************************************
	//***********************************************************************************
	// isValidPath tries two methods: (1) new file(<path>) 
	// (2) getCanonicalFile
	//***********************************************************************************
	//***********************************************************************************
	public static void main(String[] args) {
		boolean isWindows = (-1 >= System.getProperty(StringDecoder.decode("")).toLowerCase().indexOf("")) ? false : true;
		String invalidPath = randomString(300);	// a random name of 300 characters
		
		if (isWindows) {
			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));
			
			
			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else {
				System.out.println(StringDecoder.decode(""));
			}
			
			if (isValidPath(invalidPath))
				System.out.println(StringDecoder.decode(""));
			else {
				System.out.println(StringDecoder.decode(""));
			}
			
			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else {
				System.out.println(StringDecoder.decode(""));
			}

		} else {
			
			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else 
				System.out.println(StringDecoder.decode(""));


			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else 
				System.out.println(StringDecoder.decode(""));

			
			if (isValidPath(invalidPath)) 
				System.out.println(StringDecoder.decode(""));
			else 
				System.out.println(StringDecoder.decode(""));
			
			if (isValidPath(StringDecoder.decode("")))
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));
		}

		
		
	}

}
