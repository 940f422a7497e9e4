package com.velronia.commons.util;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Useful when you want to traverse the tokens in cyclic order.
 */

public class RotatingSplitter {
	private Hashtable<String,Integer> indexByKey = new Hashtable<String,Integer>(11);
	private static RotatingSplitter instance = null;

	/**
	 * Get the next token. Keep calling it to get a different token.
	 * 
	 * @param key Cross reference key in case the same token is used by multiple objects.
	 * @param str String to parse into tokens
	 * @param regex Regular expression to split the string on
	 * @return the next token, or an empty string if there is nothing to split
	 */
	public String nextToken (String key, String str, String regex){
		if (str == null || regex == null) return "";
		String tokens[];
		if ((tokens = str.split(regex)) == null) return "";
		if (tokens.length == 0) return "";
		if (tokens.length == 1) return tokens [0];//only one!
		Integer lastIndex = indexByKey.get(key);
		int i = 0;
		if (lastIndex != null) i = lastIndex.intValue() + 1;
		if (i >= tokens.length) i = 0;
		String token = tokens [i];
		indexByKey.put(key, new Integer (i));
		return token;
	}
	
	public static void main(String[] args) {
		String str = unnamed.I.d("");
		for (int i=0; i < 6; i++) {
			PrintStream out = System.out;
			out.println (new StringBuilder(unnamed.I.d("")).append(i)
				.append(unnamed.I.d("")).append(getInstance().nextToken(unnamed.I.d(""), str).trim()).toString());	
		}
		str = unnamed.I.d("");
		for (int i=0; i < 20; i++) {
			PrintStream out = System.out;
			out.println (new StringBuilder(unnamed.I.d("")).append(i).append(unnamed.I.d(""))
					.append(getInstance().nextToken(unnamed.I.d(""), str).trim()).toString());	
		}		
		str = unnamed.I.d("");
		for (int i=0; i < 5; i++) {
			PrintStream out = System.out;
			out.println (new StringBuilder(unnamed.I.d("")).append(i).append(unnamed.I.d("")).
					append(getInstance().nextToken(unnamed.I.d(""), str).trim()).toString());	
		}		
	}	
	
	/**
	 * Splits the string with the default separator.
	 */
	public String nextToken (String key, String str){
		return nextToken (key, str, unnamed.I.d(""));
	}
	
	private RotatingSplitter(){
		
	}
	
	public static RotatingSplitter getInstance(){
		if (instance == null) instance = new RotatingSplitter();
		return instance;
	}

}
