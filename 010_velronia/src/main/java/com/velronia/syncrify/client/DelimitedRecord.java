/*
 * Holds a three-field record (id, name, detail). It is built either from separate values or by
 * splitting a pipe-separated string, and toString writes it back in pipe-separated form.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;

/**
 * 
 * Represents a pipe-delimited record
 * 
 */
public class DelimitedRecord {

	private String name, id, detail;
	private boolean valid;
	
	public DelimitedRecord(String id, String name, String detail) {
		this.id = id;
		this.name = name;
		this.detail = detail;
		valid = true;		
	}

	public DelimitedRecord(String delimitedString) {
		
		CommandLine cl = new CommandLine(delimitedString, "|");
		
		// With fewer than three tokens, all fields stay null and the record is marked invalid.
		// Only tokens 0 to 2 are read, so any extra tokens are ignored.
		if( cl.getTokenCount() < 3 ) {
			valid = false;
			return; // cannot be used
		}else {
			id = cl.getToken(0);
			name = cl.getToken(1);
			detail = cl.getToken(2);
			valid = true;
		}
	}

	public String getDetail() {
		return detail;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}

	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// String.valueOf prints a null id as "null". The output ends with a pipe: id "7", name "a"
		// and detail "b" give "7|a|b|".
		return new StringBuilder(String.valueOf(id)).append("|").append(name)
				.append("|").append(detail).append("|").toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
