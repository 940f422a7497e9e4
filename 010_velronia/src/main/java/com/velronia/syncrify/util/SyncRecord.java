/*
 * Holds a file's label, size, modified and created times and hash, and converts it to and from a
 * single line of fields joined by a pipe. serialize writes label, size, modified, created and hash
 * in the same order parseLine reads them back.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;

/**
 * This class contain a very basic information pertaining to a file within the
 * repository.
 * 
 * 
 */
public class SyncRecord {
	private static final String SEPARATOR="|";
	private long created;
	private long modified;
	private long size;
	private String hash;
	private String label;
	public void setLabel(String label) {
		this.label = label;
	}
	public void setModified(long modified) {
		this.modified = modified;
	}
	public void setCreated(long created){
		this.created=created;
	}

	public void setHash(String hash){
		this.hash=hash;
	}
	public void setSize(long size){
		this.size=size;
	}
	public String getLabel(){
		return this.label;
	}
	public long getCreated(){
		return created;
	}
	public long getModified(){
		return modified;
	}
	public long getSize(){
		return size;
	}
	public String getHash(){
		return hash;
	}
	public boolean parseLine(String line){
		CommandLine cl;
		cl = new CommandLine(line, SEPARATOR);
		// A valid record has exactly 5 fields
		if (cl.getFieldCount() != 5){
			return false;
		}
		try {
			label=cl.getField(0);
			size = Long.parseLong(cl.getField(1));
			modified = Long.parseLong(cl.getField(2));
			created = Long.parseLong(cl.getField(3));
			hash = cl.getField(4);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public String serialize(){
		return label + SEPARATOR + size + SEPARATOR + modified + SEPARATOR + created + SEPARATOR + hash;
	}
}
