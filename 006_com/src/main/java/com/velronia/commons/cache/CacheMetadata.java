/*
 * Keeps a cache entry's title, description, timestamps and active flag, and moves them to and from
 * an XML file through the XmlConfigDocument base class. readFrom parses an existing file into the
 * fields, and writeTo rebuilds a whole new document from them and saves it. The enabled flag
 * becomes true only when a read succeeds or a caller sets it.
 */
package com.velronia.commons.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CacheMetadata extends XmlConfigDocument {

   	/**
   	 * Stays false for a new instance until readFrom succeeds or setEnabled(true) is called.
   	 */
   	private boolean	enabled 	= false; 
   	private boolean	active		= true; 
	/**
	 * Holds the construction time unless a read or a setter replaces it.
	 */
	private long	timestamp	= System.currentTimeMillis(); 
	private long	lastAccessed= System.currentTimeMillis(); 
	
	
	/**
	 * Returns the enabled flag
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	// Title 
	private String title; 
	public void setDescription(String description) {
		this.description = description;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public boolean isActive() {
		return active;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}


	public void setActive(boolean active) {
		this.active = active;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// Description 
	private String description; 
	
	public boolean readFrom(File fileIn) {

		if (!fileIn.exists()) {
			return false; 
		} 
		
		if (!readConfigFile(fileIn)) {
	 		// If parsing fails, the failure is logged with the absolute path and every field keeps
	 		// its earlier value, including enabled.
	 		LoggingFW.log(40000, this, unnamed.I.d("") + fileIn.getAbsolutePath());
	 		return false; 
	 	}
	 	
 		title 				=  getEmbeddedNodeValue(unnamed.I.d(""));
 		description			= getEmbeddedNodeValue(unnamed.I.d("")); 
 		// A missing or unreadable element gives 0 here, which replaces the construction-time
 		// default.
 		timestamp    		= getEmbeddedNodeValueLong("", 0);   
 		lastAccessed		= getEmbeddedNodeValueLong(unnamed.I.d(""), 0);   
 		// Active is true only when the stored text equals one fixed string; the second argument is
 		// the text used when the element is absent.
 		active		= getEmbeddedNodeValue(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""));   

 		// Reached only after every field has been read, so enabled marks a complete load.
 		setEnabled(true); 
	 	return true; 
	}

	/**
	 * Converts and saves 'this' as an XML document to the given file
	 * 
	 * @param fd file to save this (CacheMetadata) instance to
	 */
	public void writeTo(File fd) {
		  
	 	// A fresh document is built each time, so nothing left from an earlier read is carried
	 	// into the output.
	 	document = createNewDocument(); 
 		
 		Node collection	= document.createElement(unnamed.I.d(""));
	 	document.appendChild(collection); 
 		
 		Element _title = document.createElement(unnamed.I.d("")); 
 		// CDATA keeps markup characters in the title as written, with no escaping.
 		_title.appendChild(document.createCDATASection(title)); 
 		// Each child element is preceded by extraPadding(2), and the root ends with
 		// extraPadding(0).
 		collection.appendChild(extraPadding(2)); 
 		collection.appendChild(_title); 
 	    
 		Element _description = document.createElement(unnamed.I.d("")); 
 		_description.appendChild(document.createCDATASection(description)); 
 		collection.appendChild(extraPadding(2));
 		collection.appendChild(_description); 

 		Element ts = document.createElement("");
 		// Longs are written in decimal, the same form the long read in readFrom parses.
 		ts.appendChild(document.createTextNode(timestamp + "")); 
 		collection.appendChild(extraPadding(2)); 
 		collection.appendChild(ts); 

 		ts = document.createElement(unnamed.I.d(""));
 		ts.appendChild(document.createTextNode(active + "")); 
 		collection.appendChild(extraPadding(2)); 
 		collection.appendChild(ts); 

 		ts = document.createElement(unnamed.I.d(""));
 		ts.appendChild(document.createTextNode(lastAccessed + "")); 
 		collection.appendChild(extraPadding(2)); 
 		collection.appendChild(ts); 
 		collection.appendChild(extraPadding(2));
 		collection.appendChild(ts); 

 		collection.appendChild(extraPadding(0)); 
	 	
	 	// Saved through the base class's backup-aware save, using the file's absolute path.
	 	saveDocumentWithBackup(fd.getAbsolutePath()); 
	 	
	}

	public long getLastAccessed() {
		return lastAccessed;
	}
	
}
