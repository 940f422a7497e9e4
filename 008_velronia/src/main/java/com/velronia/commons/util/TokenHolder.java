package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class manages the tokens. It does not return error when a token that does not exist is requested
 * but returns empty string
 */

public class TokenHolder {
	ArrayList tokens = new ArrayList(20); // Converstion of the input string to tokens


	public TokenHolder(String input, String token) {
		if (input == null) { // StringTokenizer does not accept a null input
			// A null input leaves no tokens, so every getTokenAt call returns "".
			return;
		}

		// Each character of token is a separate delimiter, and empty fields are skipped: "a||b"
		// gives two tokens, so later indices shift.
		StringTokenizer st = new StringTokenizer(input, token);
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
	}

	public String getTokenAt(int index) {
		// A negative index passes this check, but get then throws and the catch returns "".
		if (index >= tokens.size()) {
			return "";
		}
		
		try {
			if (tokens.get(index) == null) {
				return "";
			}

			return (String) tokens.get(index);
		} catch (IndexOutOfBoundsException ex) {
			return ""; // In case the client side developer has used a variable for requesting token at a specif index and he did not validate (bug)
		}
	}

	public String getTokenAt(int index, String defaultValue)	{
		String candidate = getTokenAt(index);
		// An empty token counts as missing, so the default also covers out-of-range indexes.
		if (candidate == null || candidate.length() == 0) {
			return defaultValue;
		}
		
		return candidate;
	}

	public int getTokenCount() {
		return tokens.size();
	}
	
	/**
	 * Indexes 3 and 10 print empty values.
	 */
	public static void main(String args[]) {
		TokenHolder tk = new TokenHolder("Alpha|Bravo|Charlie", "|");
		System.out.println("1 = " + tk.getTokenAt(0));
		System.out.println("2 = " + tk.getTokenAt(1));
		System.out.println("3 = " + tk.getTokenAt(2));
		System.out.println("4 = " + tk.getTokenAt(3));
		System.out.println("10 = " + tk.getTokenAt(10));
	}

}
