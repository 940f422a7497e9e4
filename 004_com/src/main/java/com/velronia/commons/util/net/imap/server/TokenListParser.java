/*
 * Provides static helpers that pull values out of criterion text with regular expressions.
 * parseList splits the first regex match into tokens with TokenHolder, and parseIntValue reads a
 * number from a captured group. main prints the list for one sample string.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.regex.RegexUtil;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class TokenListParser {

	public static void main(String[] args) {
		List<String> list = parseList ( StringDecoder.decode("") );
		for (int i = 0, N = list.size(); i < N; i++)
			System.out.println (list.get(i).toString());
	}

	/**
	 * The method returns an empty list if we are not able to find a criteria like "KEYWORD (xyz)" in the string
	 */
	public static List<String> parseList (String params) {

		// Returned empty when the pattern finds nothing or only an empty match.
		List<String> vector = new ArrayList<String>(5);
		String found;
		
		found = RegexUtil.findFirstText(params, StringDecoder.decode(""));
		if (found == null || found.length() <= 0)
			return vector;
		TokenHolder tokens = new TokenHolder(found, (StringDecoder.decode("")).toCharArray());
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			vector.add (token);
		}
		return vector;
	}

	public static int parseIntValue(String syntax) {
		
		int value = -1;
		// Any text Integer.parseInt rejects, including null, yields -1, so -1 also stands for a
		// missing value.
		String param = RegexUtil.extractWithParam(syntax, StringDecoder.decode(""), 1, 2);

		try {value = Integer.parseInt (param);} catch (NumberFormatException nfx) {return -1;}
		return value;
	}
}
