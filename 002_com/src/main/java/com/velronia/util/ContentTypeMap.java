package com.velronia.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * <p>
 * A simple content type ("MIME" type) mapping utility that
 * maps filenames, using their extension, to MIME type Strings.
 * By default, filenames are mapped using a standard mapping
 * (see the public <code>defaultTypes</code> hashtable below).
 * But mappings can be customized and additional mappings can be
 * applied with the <code>addMapping(String, String)</code> method.
 * </p>
 */

public class ContentTypeMap implements FileNameMap {

  /**
   * Holds the file extension to MIME type mappings.
   * This table is consulted first, before the standard built-in mappings.
   */
  private Hashtable<String, String> customTypes = new Hashtable<String, String>();
  
  /**
   * Holds standard file extension to MIME type
   * mappings.
   */
  public static Hashtable<String, String> defaultTypes = new Hashtable<String, String>(101);

  static {
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put("",StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put("",StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put("",StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),"");
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
	  defaultTypes.put(StringDecoder.decode(""),StringDecoder.decode(""));
  }
  
  /**
   * Creates a new instance with no custom mappings.
   */
  public ContentTypeMap() {  
  }

  /**
   * Add a filename extension to MIME type mapping for
   * the instance of this utility class.
   *
   * @param extension a file extension String
   * @param mimeType a MIME type String
   */
  public void addMapping(String extension, String mimeType) {
    this.customTypes.put(extension.toLowerCase(), mimeType.toLowerCase());
  }

  /**
   * Retrieves the set of extensions that have custom
   * MIME mappings in this instance.
   *
   * @return an Enumeration over the set of custom map extensions
   */
  public Enumeration<String> getExtensions() {
    return customTypes.keys();
  }

  /**
   * Returns the extension of the given file name.  "Extension"
   * here is defined as the set of characters after the first period
   * encountered backwards from the end of the file name, ignoring
   * any trailing '#' fragment.
   *
   * @param fileName a String file name
   * @return the file extension portion of the file name, or null if
   * none could be found.
   */
  public static String getExtension(String fileName) {
    final int ENDPOS = fileName.length();
    int fragmentPos = fileName.lastIndexOf('#');
    if (fragmentPos == -1) {
      fragmentPos = ENDPOS;
    }
    final int dotPos = fileName.lastIndexOf('.', fragmentPos);
    if (dotPos == -1) {
        return null;
    }
    String fileExt = fileName.substring(dotPos + 1, fragmentPos);
    return fileExt;
  }

  /**
   * Looks up a file extension in the custom type table first
   * and then in the default type table.
   *
   * @param ext a String file extension to lookup
   * @return the MIME type for the extension or <code>null</code> if not found.
   */
  public String lookupContentType(String ext) {
    String mime = customTypes.get(ext.toLowerCase());
    if (mime == null) {
      mime = defaultTypes.get(ext.toLowerCase());
    }
    return mime;
  }
 
  /**
   * Removes a custom filename extension to MIME type mapping.
   * The default table itself is not affected.
   *
   * @param extension a file extension String; case-insensitive
   */
  public void removeMapping(String extension) {
    this.customTypes.remove(extension.toLowerCase());
  }
  
  
  /**
   * Looks up a file's MIME type using its filename extension by
   * calling <code>lookupContentType(String)</code> on the
   * extension. If the first lookup against the custom types
   * returns null, then the standard mapping is searched before
   * returning null.
   *
   * @param fileName a string file name including the '.' extension
   * separator
   * @return the MIME type for the file type or <code>null</code> if not
   * found in either mapping.
   */
	@Override
	public String getContentTypeFor(String fileName) {
		fileName = getExtension(fileName);
		if (fileName != null) {
			return lookupContentType(fileName);
		}
		return null;
	}
}
