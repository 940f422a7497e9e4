package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * This class splits a string by linefeed into lines and then stores these lines in a list.
 * This is useful in iterating through lines when the input has come from a database or
 * from a text area.
 * 
 */
public class StringList {

	ArrayList<String> lines;

	/**
	 * Constructs a new object of StringList class
	 * @param input String to be split by linefeed into lines and then stored in a list
	 */
	public StringList(String input) {
		lines = new ArrayList<String>();
		parse(input);
	}

	/**
	 * Returns total number of lines in the list
	 * @return Number of lines
	 */
	public int getCount() {
		return lines.size();
	}

	/**
	 * Returns one single line from the list
	 * @param index Index of the line in the list
	 * @return The requested line
	 */
	public String getLine(int index) {
		// An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
		return lines.get(index);
	}

	/**
	 * readLine splits on \n, \r or \r\n and strips the terminators. A trailing terminator adds no
	 * empty line, and empty input yields zero lines. A null input throws NullPointerException from
	 * StringReader.
	 */
	private void parse(String input) {
		LineNumberReader reader = new LineNumberReader(new StringReader(input));

		while (true) {
			try {
				String oneLine = reader.readLine();
				if (oneLine == null) // We have reached the end of the input
					break;
				lines.add(oneLine);

			} catch (IOException e) {
				break; // No need to complain
			}
		}
	}

}
