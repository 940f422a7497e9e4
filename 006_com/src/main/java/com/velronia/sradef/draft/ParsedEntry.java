/*
 * Holds a position, an alias and a description for one entry. One constructor takes these values
 * directly; the other parses a line with two regex searches through RegexMatcher.
 */
package com.velronia.sradef.draft;

import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ParsedEntry {
	private int pos;
	private String alias;
	private String description;
	
	public String getAlias() {
		return alias;
	}
	public String getDescription() {
		return description;
	}
	
	public int getPos() {
		return pos;
	}

	public ParsedEntry (int pos, String line) {
		this.pos = pos;
		parse (line);
	}
	
	public ParsedEntry (String description, String alias, int pos) {
		this.description = description;
		this.alias = alias;
		this.pos = pos;
	}
	
	public void setDescription (String description){
		this.description = description;
	}

	public void setAlias (String alias){
		this.alias = alias;
	}

	public void setPos (int pos){
		this.pos = pos;
	}

	private void parse(String line) {
		List<RegexMatch> results = new ArrayList <>();
		RegexMatcher.findAll(line, StringDecoder.decode(""), results);

		// The alias comes from group 1 only when the pattern matches exactly once and reports more
		// than one group; otherwise it stays null. The description below follows the same rule.
		if ( results.size() == 1 && results.get(0).groupCount() > 1 ) {
			alias = results.get(0).group(1);
		}
		
		List<RegexMatch> results2 = new ArrayList <>();
		RegexMatcher.findAll(line, StringDecoder.decode(""), results2);
		if ( results2.size() == 1 && results2.get(0).groupCount() > 1 ) {
			description = results2.get(0).group(1);
		}
	}
}
