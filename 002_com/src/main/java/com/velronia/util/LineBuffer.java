/*
 * Splits a text into its lines once, at construction, and then serves them by zero-based index and
 * by count.
 */
package com.velronia.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class LineBuffer {

	ArrayList<String> lines = new ArrayList<String>();

	public String getLine(int index){
		return lines.get(index);
	}
	
	public LineBuffer(String data){
		splitLines(data);
	}
	
	public int getLineCount(){
		return lines.size();
	}
	
	/**
	 * readLine drops the line terminators, so "a\nb\n" yields the two lines "a" and "b", and an
	 * empty string yields no lines.
	 */
	private void splitLines(String data){
		
		
		LineNumberReader lnr = new LineNumberReader(new StringReader(data));
		
		try {
			String line;
			while ( (line = lnr.readLine()) != null){
				lines.add(line);
			}
		} catch (IOException e) {
		}
	}
	
	
}
