package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.regex.MatchingEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a very simple IMAP request parser for extracting flag lists and
 * literal octet lengths from requests.
 */
public class ImapRequestParser {

	/**
	 * Returns the flags found in the first parenthesized list of the request,
	 * without the leading backslashes.
	 */
	public static List<String> parseFlags(String request) {

		List<String> answer = new ArrayList<String>(5);

		// Only the first parenthesized group is used, and nested parentheses are not handled. If
		// there is no match, or the match is empty, the result is an empty list, never null.
		request = MatchingEngine.extract(request, "\\([^\\)]*\\)");
		if (request != null && request.length() > 0) {
			// Spaces, parentheses and backslashes are all separators. "(\Deleted \Seen)" therefore
			// yields ["Deleted", "Seen"] with the backslashes removed.
			TokenHolder tokens = new TokenHolder(request, " ()\\".toCharArray());
			for (int i = 0; i < tokens.getTokenCount(); i++) {
				String returnMe = tokens.getTokenAt(i);
				answer.add(returnMe);
			}
			return answer;
		}

		return answer;
	}

	/**
	 * Reads a literal length such as "{123}" as 123. Missing braces, "{}" and numbers beyond the
	 * int range all end in NumberFormatException, which returns -1.
	 */
	public static int parseOctetLength(String request) {
		int answer = -1;

		String octetLength = MatchingEngine.extract(request, "\\{(([0-9]*))\\}",
				1, 2);

		try {
			answer = Integer.parseInt(octetLength);
			return answer;
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	public static void main(String arg[]) {
		String input = "A003 STORE 2:4 +FLAGS (\\Deleted \\Seen \\Custom)";
		List<String> answer = parseFlags(input);
		for (int i = 0; i < answer.size(); i++) {
			System.out.println(answer.get(i).toString());
		}
	}
}
