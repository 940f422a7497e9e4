/*
 * Resolves a file name or bare extension to a MIME type from two Hashtables: one per instance,
 * changed through addType and removeType, and one static table filled once when the class loads.
 * Every lookup lowercases the extension and reads the instance table first, so a registered type
 * shadows a default for the same extension, and removing it lets the default show again.
 * getContentTypeFor, the FileNameMap entry point, first cuts the extension out of the name with
 * extractExtension and returns null when none is found. The static table is public and shared by
 * all instances, so any change to it is seen by every one of them.
 */
package com.velronia.commons.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Maps file extensions to MIME types.
 */
public class MimeTypeMap implements FileNameMap { 
	/**
	 * Registrations for this instance only; addType stores keys and values lowercased, and
	 * lookupType checks this table before the defaults.
	 */
	private Hashtable<String, String> userTypes = new Hashtable<>();
	/**
	 * Shared by every instance and, being public, writable by any code; 101 is only the initial
	 * capacity and the table grows past it.
	 */
	public static Hashtable<String, String> defaultTypes = new Hashtable<String, String>(101);

   static { 
   	// Runs once at class load. Hashtable throws NullPointerException on a null key or value, so
   	// each decoded argument must be non-null. A later put with a key already present replaces the
   	// earlier value. A key holding uppercase letters can never match, because lookupType
   	// lowercases the query first.
   	defaultTypes.put("txt", ""); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put("", ""); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put("", StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put("", StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put("", StringDecoder.decode("")); 
   	defaultTypes.put("src", StringDecoder.decode("")); 
   	defaultTypes.put("zip", StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), ""); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
   	defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode("")); 
 }

   /**
    * Looks up MIME type of file from its extension
    * @param extension file extension
    * @return mime type
    */
	public String lookupType(String extension) {
		String type;
		// Both tables are read with the lowercased key, so "PDF" and "pdf" find the same entry; a
		// null extension throws NullPointerException at toLowerCase before either table is
		// touched.
		if ((type = userTypes.get(extension.toLowerCase())) == null) {
			// Reached only when no user entry exists; Hashtable.get gives null for an unknown key,
			// and that null is returned as is.
			type = defaultTypes.get(extension.toLowerCase());
		}
		
		return type;
	}

   /**
    * Adds an extension to the list
    * @param extension file extension
    * @param type mime type
    */    
	public void addType(String extension, String type) {
		// Both parts are lowercased, so addType("PNG", "Image/PNG") maps png to image/png; a null
		// argument throws NullPointerException, and re-adding an extension replaces its type.
		userTypes.put(extension.toLowerCase(), type.toLowerCase());
	}

   /**
    * Returns an enumeration over all user registered extensions
    * @return file extension list
    */    
	public Enumeration<String> getExtensions() {
		// Lists only extensions added through addType, already lowercased, and none of the static
		// defaults.
		return userTypes.keys();
	}

   /**
    * Returns the MIME type of the specified file name.
    */
    @Override
    public String getContentTypeFor(String fileName) { 
       // The parameter is reused to hold the extension: for "Report.PDF" it becomes "PDF", which
       // lookupType lowercases. A name with no usable dot returns null without any lookup.
       if ((fileName = extractExtension(fileName)) != null) { 
          return lookupType(fileName);
        } 
       return null; 
     }

	/**
	 * Removes only a user registration; when the defaults hold the same extension, later lookups
	 * fall back to that entry, and removing an absent key changes nothing.
	 */
	public void removeType(String extension) {
		userTypes.remove(extension.toLowerCase());
	}

   /**
    * Extracts extension from a file path, ignoring any trailing '#' fragment
    * @param path file path to analyze
    * @return file extension or null, if none
    */
   public static String extractExtension(String path) { 
	   int end = path.length();
	   int hashPos = path.lastIndexOf('#');
	   // Without a '#', the end of the string serves as the limit, so the dot search and the
	   // substring cover the whole path.
	   if (hashPos == -1) {
	      hashPos = end;
	   }
      // The backward search starts at the '#', so dots after it are ignored: for "a.txt#x" the '#'
      // is at 5 and the dot at 1, and the result is substring(2, 5), "txt", while "a#b.c" gives
      // null.
      int extStart = path.lastIndexOf('.', hashPos); 
      // Pre-increment skips the dot itself. A trailing dot, as in "file.", yields the empty string
      // rather than null. The search does not stop at '/', so "a.b/c" yields "b/c". A null path
      // throws NullPointerException at length().
      return (extStart == -1) ? null : path.substring(++extStart, hashPos);
   }    
}
