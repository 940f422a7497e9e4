package com.velronia.sradef.menu;

import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class holds a title, a path and a position parsed from a line of text.
 */
public class ParsedName {

	private String title;
	private int count;
	private String path;

	public void setCount(int count) {
		this.count = count;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ParsedName (String path , String title, int count) {
		this.path = path;
		this.title = title;
		this.count = count;
	}
	/**
	 * Constructor
	 * @param count the position of the name
	 * @param line the line to parse the title and the path from
	 */
	public ParsedName(int count, String line) {
		this.count = count;
		parseTitleAndPath (line);
	}

	public int getCount() {
		return this.count;
	}

	public String getTitle() {
		return this.title;
	}

	public String getPath() {
		return this.path;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	/**
	 * Extract the title and the path from the line
	 */
	private void parseTitleAndPath(String line) {
		int pathStart = -1, pathEnd = -1;

		// Now find the title
		List<RegexMatch> result = new ArrayList<RegexMatch>();
		RegexUtils.findAll (line,
			StringDecoder.decode(""), 
			result
		);
		if ((result.size() == 1) && (result.get(0).groupCount() > 1)) {
			this.title = result.get(0).getGroup(1);
		}

		result = new ArrayList<RegexMatch>();
		RegexUtils.findAll (line, 
			StringDecoder.decode(""),
			result);
		if ((result.size() == 1) && (result.get(0).groupCount() > 1)) {
			this.path = result.get(0).getGroup(1);
		}
	}

}
