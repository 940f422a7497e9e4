package com.velronia.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** The tokens of a string split on a set of delimiter characters, by index. */
public class TokenList {
	private final List<String> tokens = new ArrayList<String>();

	public TokenList(String s, String delim) {
		if (s == null) {
			return;
		}
		StringTokenizer st = delim == null ? new StringTokenizer(s) : new StringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
	}

	public int countTokens() {
		return tokens.size();
	}

	public int getTokenCount() {
		return tokens.size();
	}

	public String getToken(int i) {
		return tokens.get(i);
	}
}
