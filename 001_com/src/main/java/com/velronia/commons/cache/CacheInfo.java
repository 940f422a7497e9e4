/*
 * Holds metadata about one cached file (a name, a content string, a creation timestamp, a
 * last-access time, and valid and dirty flags) and persists all but the dirty flag as an XML file
 * through the inherited XmlDocumentHelper. save builds a new document from the fields and writes
 * it out, and load reads a document back and copies each element's value into the fields. Setters
 * do no checking, so callers such as CacheManager.store fill the fields before calling save.
 */
package com.velronia.commons.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * <p>A class (and an XML file) to hold information about cached <b>file</b>.</p>
 */
public class CacheInfo extends XmlDocumentHelper {

	/**
	 * Defaults to construction time; load replaces it, falling back to 0 when the element is
	 * absent.
	 */
	private long timestamp = System.currentTimeMillis();
	private long lastAccessed;


	private boolean valid;
	/**
	 * Starts false and is never written by save; load sets it to true.
	 */
	private boolean dirty = false;
	private String name;
	private String content;

	public CacheInfo(){
		this.lastAccessed = System.currentTimeMillis();
		valid = true;
	}

	public void setLastAccessed( long time){
		lastAccessed = time;
	}

	public String getContent(){
		return content;
	}

	public boolean isDirty(){
		return dirty;
	}

	public void setName( String s){
		name = s;
	}

	/**
	 * Saves the cache info to the given file
	 * @param file
	 */
	public void save( File file){
		// Replaces the inherited document on every call, so nothing from an earlier load or save
		// carries over.
		document = createNewDocument();
		Node root = document.createElement( StringDecoder.decode(""));
		document.appendChild( root); 	// Top element

		// For ease of use, take all text as CDATA
		Element nameElement = document.createElement( StringDecoder.decode(""));
		// CDATA lets the name hold markup characters such as < and & without escaping.
		nameElement.appendChild( document.createCDATASection( name)); // This will allow any characters
		root.appendChild( extraPadding( 2));
		root.appendChild( nameElement);

		Element contentElement = document.createElement( StringDecoder.decode(""));
		contentElement.appendChild( document.createCDATASection( content));
		root.appendChild( extraPadding( 2));
		root.appendChild( contentElement);

		Element stampElement = document.createElement( "");
		// Numbers and the flag are written as decimal text via string concatenation and parsed
		// back by load.
		stampElement.appendChild( document.createTextNode( timestamp + ""));
		root.appendChild( extraPadding( 2));
		root.appendChild( stampElement);

		Element validElement = document.createElement( StringDecoder.decode(""));
		validElement.appendChild( document.createTextNode( valid + ""));
		root.appendChild( extraPadding( 2));
		root.appendChild( validElement);

		Element lastAccessedElement = document.createElement( StringDecoder.decode(""));
		lastAccessedElement.appendChild( document.createTextNode( lastAccessed + ""));
		root.appendChild( extraPadding( 2));
		root.appendChild( lastAccessedElement);
		root.appendChild( extraPadding( 2));
		root.appendChild( lastAccessedElement);
		root.appendChild( extraPadding( 0));
		saveDocumentWithBackup( file.getAbsolutePath());
	}

	public void setTimestamp( long l){
		timestamp = l;
	}

	public void setContent( String s){
		this.content = s;
	}

	public long getTimestamp(){
		return timestamp;
	}

	public String getName2(){
		return name;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public void setValid( boolean b) {
		this.valid = b;
	}

	/**
	 * Loads the cache info from a file (an XML file)
	 * @param infoFile
	 * @return False if an error was encountered.
	 */
	public boolean load( File infoFile){

		// A missing file returns false silently; only a failed read is logged, with the absolute
		// path.
		if( infoFile.exists() == false){
			return false;
		}

		if( readConfigFile( infoFile) == false){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + infoFile.getAbsolutePath());
			return false;
		}

		name = getEmbeddedNodeValue( StringDecoder.decode(""));
		content = getEmbeddedNodeValue( StringDecoder.decode(""));
		timestamp = getEmbeddedNodeValueLong( "", 0);
		lastAccessed = getEmbeddedNodeValueLong( StringDecoder.decode(""), 0);
		// valid becomes true only when the stored text exactly equals a decoded constant.
		valid = getEmbeddedNodeValue( StringDecoder.decode(""), StringDecoder.decode("")).equals( StringDecoder.decode(""));

		setDirty(true);

		return true;
	}

	public boolean isValid(){
	    return valid;
	}

	public void setDirty( boolean flag){
		this.dirty = flag;
	}

}
