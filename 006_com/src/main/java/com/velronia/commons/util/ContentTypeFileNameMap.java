package com.velronia.commons.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class ContentTypeFileNameMap implements FileNameMap{

   public static Hashtable<String, String> defaultTypes = new Hashtable(101);
   private Hashtable<String, String> customTypes =        new Hashtable();

   static {
	  defaultTypes.put(StringDecoder.decode(""), "");
	  defaultTypes.put(StringDecoder.decode(""), "");
	  defaultTypes.put(StringDecoder.decode(""), "");

	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""), "");
	  defaultTypes.put(StringDecoder.decode(""), "");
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
	  defaultTypes.put(StringDecoder.decode(""), StringDecoder.decode(""));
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
    * Returns MIME type specific to file name extension.
    * 
    * @param extension file name extension
    * @return MIME type as typically associated with the file extension. 
    *      Returns <b>null</b> if the extension is not specified.
    */
   public String lookupType(String extension) {
	   String type;
	   if ((type = customTypes.get(extension.toLowerCase()))!=null){
		   return type;
	   }
	   return defaultTypes.get(extension.toLowerCase()); // null if not found
   }
   
   /**
    * Returns MIME type associated with the file name passed in. The method looks 
    * at the file's extension to determine the MIME type.	There is no attempt to 
    * verify the actual file format before returning the type.
    * @param fileName name of the file
    * @return content type associated with the file name. 
    * 		Returns null if no extension is present in the file name.
    */
   @Override
   public String getContentTypeFor(String fileName) {
	  String extension;
	  if ((extension = getFileExtension(fileName))!=null){
		  return lookupType(extension);
	  }
	  return null;
   }
   
   /**
    * Removes the specific extension from the list maintained by the object
    * @param extension extension to be removed
    */
   public void removeType(String extension) {
	  customTypes.remove(extension.toLowerCase());
   }
   
   /**
    * Extracts and returns the file extension from the given file name 
    * @param fileName file name
    * @return extension from the file name, <i>null</i> if the file name does not 
    *  have an extension 
    */
   public static String getFileExtension(String fileName) {
	  int fileNameLength= fileName.length();
 	  int indexHash= fileName.lastIndexOf('#');
 	  if (indexHash == -1) indexHash= fileNameLength;
 	  int indexLastDot= fileName.lastIndexOf('.', indexHash);
 	  if (indexLastDot != -1) { 
 		 return fileName.substring(indexLastDot+1, indexHash);
 	  } 
 	  return null;
   }

   /**
    * Returns an enumeration of all custom extensions of this map. These are 
    * the extensions you specified explicitly using addType().
    * The enumeration will be empty if you haven't defined any custom extensions.
    * 
    * @return enumeration of the extensions in this map 
    */
   public Enumeration<String> getCustomExtensions() {
	  return customTypes.keys();
   }

   /**
    * Adds a custom extension to the list already managed by this map
    * @param extension extension name, like <code>html</code>
    * @param contentType MIME type, like <code>text/html</code>
    */
   public void addType(String extension, String contentType) {
	  customTypes.put(extension.toLowerCase(), contentType.toLowerCase());
   }
}
