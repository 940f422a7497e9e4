/*
 * Maps file names to MIME types by their extension, implementing FileNameMap. A static table of
 * defaults is filled once when the class loads and is shared by all instances, while each instance
 * keeps its own table that addMimeType and removeMimeType edit. getContentTypeFor cuts the
 * extension out with getFileExtension and passes it to lookupMimeType, which checks the instance
 * table first and the default table second, lowercasing the extension for both. A null result
 * means either no extension was found or neither table holds it.
 */
package com.velronia.commons.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class MimeTypeMap implements  FileNameMap {
	
	/**
	 * Initial capacity of the default table; a Hashtable grows past this when needed, so it does
	 * not cap the number of entries.
	 */
	static final int MIME_MAP_SIZE = 101;
	
	// A User can add new mime types from this set 
	private Hashtable<String, String> customMimeTypes = new Hashtable<String, String>();

	// This set has some default mime types
	public static Hashtable<String, String> defaultMimeTypes = new Hashtable<String, String> 
		(MIME_MAP_SIZE);	

	static {
		
		// Runs once, at class load, before any instance exists. Each put replaces any earlier
		// value for the same key, so a key given twice keeps the later type. The table is public
		// and mutable, so changes made from outside affect lookups in every instance.
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put("", StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put("", StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put("", StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), "");
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		defaultMimeTypes.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

}
	/**
	 * Stores the type in lower case but the key as given; since lookupMimeType and removeMimeType
	 * lowercase their argument before searching, keys should be passed in lower case to be found.
	 * A second call with the same key replaces the earlier type, and a null key or type throws
	 * NullPointerException.
	 */
	public void addMimeType(String key, String mimeType) {
		customMimeTypes.put(key, mimeType.toLowerCase());
	}
	
	/**
	 * Returns the text after the last dot that comes before the last '#', ending at the '#' or at
	 * the end of the path. For example "page.html#top" gives "html", "a.tar.gz" gives "gz", and
	 * "README", having no dot, gives null. A null path throws NullPointerException.
	 */
	public static String getFileExtension(String path) {		
		String ext;
		int lastDot=-1, len = path.length();
		// A '#' marks a trailing part that is never taken as the extension; -1 here means the
		// whole path is searched.
		int suffixIndex = path.lastIndexOf('#');
		// lastIndexOf searches backward from the given index, so a dot after the '#' is ignored:
		// for "a.html#sec.2" the dot found is at index 1, and the substring from 2 up to the '#'
		// at 6 is "html".
		lastDot = path.lastIndexOf('.', suffixIndex != -1 ? suffixIndex : len);
		if (lastDot != -1)
			ext = path.substring(lastDot + 1, suffixIndex != -1 ? suffixIndex : len);
		else 
			ext = null;
		return ext;
	}
	
	/**
	 * Lowercases the key before removing, so only a key stored in lower case matches; removing an
	 * absent key does nothing, and a null key throws NullPointerException.
	 */
	public void removeMimeType(String key) {
		customMimeTypes.remove(key.toLowerCase());
	}
	
	/**
	 * This will search through two hashtables and returns a string containing the MIME Type
	 */
	@Override
	public String getContentTypeFor(String filename) {		
		
		// The parameter is reused to hold the extension; null here means the name had no dot, so
		// null is returned without any lookup.
		filename = getFileExtension(filename);
		if (filename != null) {
			return lookupMimeType(filename);
		} else {
			return null;
		}
		
	} // end of getContentTypeFor

	/**
	 * Lists only the keys added to this instance; the default entries are not included.
	 */
	public Enumeration<String> getExtensions() {
		return customMimeTypes.keys();
	}
	
	/**
	 * The instance table is checked first, so a custom entry overrides a default one. Example:
	 * after addMimeType("txt", "Text/X"), lookupMimeType("TXT") looks up "txt", finds "text/x" in
	 * the instance table and never consults the defaults. Returns null when neither table holds
	 * the key; a null ext throws NullPointerException.
	 */
	public String lookupMimeType(String ext) {
		String mime;
		mime = customMimeTypes.get(ext.toLowerCase());
		if (mime == null) mime = (String) defaultMimeTypes.get(ext.toLowerCase());
		return mime;
	}
	
} // end of MimeTypeMap
