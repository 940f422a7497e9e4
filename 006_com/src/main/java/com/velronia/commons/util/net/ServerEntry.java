/*
 * Holds one server setting: name, priority, value, comment and an enabled flag. Entries sort by
 * ascending priority. An entry is built from a space-separated priority-and-value string, from
 * explicit fields, or by parse from a comma-separated line of name, priority, value and comment;
 * serialize writes the fields in that same order.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;

public class ServerEntry implements Comparable<ServerEntry> {
	
	private String name;
	private String value;
	private String comment;
	private int priority;
	private boolean enabled;

	@Override
	public int compareTo(ServerEntry o) {
		if( o.priority < priority ) {
			return 1;			
		}
		
		if( o.priority > priority ) {
			return -1;			
		}
		
		return 0;
	}

	@Override
	public String toString() {
		if( comment == null ) {
			return "";
		}
		return comment;
	}

	public ServerEntry() {
		super();
		
	}
	
	/**
	 * Token 0 must parse as an integer, and -1 marks a failure, so a literal priority of -1 is
	 * rejected too. Name and comment stay null.
	 */
	public ServerEntry( String value ) throws InvalidInputException {
		if( value == null || value.isEmpty() ) {
			throw new InvalidInputException( unnamed.I.d("") );
		}
		Tokenizer tokenizer = new Tokenizer( value, ' ', false );
		priority = CommonUtil.parseInt(tokenizer.getToken(0), -1);
		if( priority == -1 ) {
			throw new InvalidInputException( unnamed.I.d("") );
		}
		this.value = tokenizer.getToken(1);
	}
	
	public ServerEntry(int priority, String name, String value, String comment ) {
		super();
		this.priority = priority;
		this.name = name;
		this.value = value;
		this.comment = comment;
	}
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getComment() {
		return comment;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setValue(String s) {
		this.value = s;
	}
	public void setName(String s) {
		this.name = s;
	}
	public void setComment(String s) {
		this.comment = s;
	}
	public void setPriority(int i) {
		this.priority = i;
	}
	public void setEnabled(boolean b) {
		this.enabled = b;
	}
	
	/**
	 * Drops the last character when value ends with the tested string; a null value gives null.
	 */
	public String getHostName() {
		if( value == null ) {
			return null;
		}
		if( value.endsWith( unnamed.I.d("") ) == true ) {
			return value.substring(0,value.length() - 1);
		}
		return value;
	}
	
	public String serialize() {
		return name + unnamed.I.d("") + priority + unnamed.I.d("") + value + unnamed.I.d("") + comment;
	}

	/**
	 * Returns false when there are fewer than four tokens or the priority is unparsable; in the
	 * second case name has already been overwritten.
	 */
	public boolean parse(String line) {
		Tokenizer t = new Tokenizer(line, ',', true );
		if( t.countTokens() < 4 ) {
			return false;
		}
		
		name 		= t.getToken(0);
		priority 	= t.getInt(1, -1);
		if( priority == -1 ) {
			return false;
		}
		value 		= t.getToken(2);
		comment 	= t.getToken(3);
		
		return true;
	}
}
