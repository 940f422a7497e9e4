package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class TextLines {
	ArrayList<String> lines = new ArrayList<String>();
	
	public int size() {
		return lines.size();
	}
	public String getLine(int i) {
		return (String) lines.get(i);
	}
	
	/**
	 * Split a big string into lines that it contains.
	 * @param str
	 */
	private void splitLines(String str) {
		LineNumberReader lnr = new LineNumberReader(new StringReader(str));
		try {
			String line;
			while ( (line = lnr.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// Reading from a String is not expected to fail
		}
	}
	
	/** 
	 * Constructor for the TextLines object. Splits the passed String into sub lines.
	 * 
	 * @param s Any String containing zero to many line breaks.
	 */
	public TextLines(String s) {
		this.splitLines(s);
	}
}
