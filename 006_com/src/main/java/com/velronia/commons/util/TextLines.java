package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class TextLines {
	
	public int getLineCount() {
		return lines.size();
	}
	
	public String getLine( int index) {
		return lines.get( index);
	}

	/**
	 * Read all lines and store them for later use
	 * @param text String text that this instance will be using to serve lines from. 
	 * 			   Call getLine(index) to read
	 */

	public TextLines( String text) {
		this.splitLines(text);
	}

	/**
	 * Store all the lines in a list
	 * @param content
	 */
	private void splitLines( String content) {
		LineNumberReader lnr = new LineNumberReader( new StringReader(content));
		String lineText;
		try {
			while( (lineText = lnr.readLine()) != null) {
						lines.add( lineText);
			}
		} catch (IOException e) {
		}
	}
	
	ArrayList<String> lines = new ArrayList<String>();

}
