/*
 * Maps file names and extensions to MIME type strings through two Hashtables: a per-instance
 * custom table and a static default table shared by every instance. The static block fills the
 * default table once, when the class is initialized. getContentTypeFor, the FileNameMap entry
 * point, first cuts the extension out with getFileExtension and then hands it to getType. getType
 * lowercases its argument and checks the custom table before the default one, so a custom mapping
 * for an extension hides the default entry for it. addMapping and removeMapping only ever change
 * the custom table.
 */
package com.velronia.commons.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * MimeTypeMap maps file extensions to MIME types, checking custom mappings
 * before the default ones.
 */
public class MimeTypeMap implements FileNameMap {
    /**
     * Belongs to one instance, so mappings added through one MimeTypeMap are not seen by any
     * other. Hashtable rejects null keys and values with a NullPointerException, so addMapping
     * needs both arguments to be non-null.
     */
    private Hashtable<String, String> customTypes = new Hashtable<String, String>();
    /**
     * Static and public, so every instance and any outside caller shares and can change this one
     * table. The 101 is only the initial capacity; the table grows when more entries are added.
     */
    public static Hashtable<String, String> defaultTypes = new Hashtable<String, String>(101);

    static {
        // Runs once, at class initialization. A later put with a key that is already present
        // replaces the earlier value, so the last entry for a key is the one that stays.
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( "", unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( "", unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( "", unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), "" );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
        defaultTypes.put( unnamed.G.L(""), unnamed.G.L("") );
    }
    /**
     * Retrieves the MIME type from the specified file name.
     * 
     * @param fileName	The name of the file.
     * @return The MIME type from the specified file name.
     */
    public String getType(String fileName) {
        // The lookup key is fileName lowercased, first in customTypes and then in defaultTypes; a
        // null fileName throws NullPointerException at toLowerCase.
        String result;

        /* Check the custom type list, based upon file extension */
        result = customTypes.get(fileName.toLowerCase());
        /* Not found? Check the standard type list */
        if (result == null) {
            // Reached only when no custom mapping exists for the lowercased key.
            result = defaultTypes.get(fileName.toLowerCase());
        }
        // Null when neither table has the key.
        return result;
    }

    /**
     * Adds a file extension to MIME type mapping.
     * 
     * @param extension The file extension.
     * @param mimeType The MIME type.
     */
    public void addMapping(String extension, String mimeType) {
        // Both the key and the value are lowercased, so a custom type is stored and returned in
        // lowercase, and getType finds it whatever case the caller used.
        customTypes.put(extension.toLowerCase(), mimeType.toLowerCase());
    }

    /**
     * Removes a file extension mapping.
     * 
     * @param extension The file extension.
     */
    public void removeMapping(String extension) {
        // The key is lowercased the same way as in addMapping; removing an extension that has no
        // custom entry does nothing. Default entries are never removed here.
        customTypes.remove(extension.toLowerCase());
    }

    /**
     * @return The enumeration of custom file extensions.
     */
    public Enumeration<String> getExtensions() {
        // Lists only the custom keys, never those of the default table.
        return customTypes.keys();
    }

    /*
     * @see java.net.FileNameMap#getContentTypeFor(java.lang.String)
     */
    @Override
    public String getContentTypeFor(String fileOrExtension) {
        // The argument is replaced by the bare extension, so a full name like "photo.JPG" is
        // looked up as "JPG", which getType lowercases to "jpg".
        fileOrExtension = getFileExtension(fileOrExtension);
        if (fileOrExtension != null) {
            // The lookup key is the extension without the dot.
            return getType(fileOrExtension);
        }
        // A name with no '.' before any '#' has no extension and gets no type.
        return null;
    }

    /**
     * @return The extension for the specified file name (without the '.') or
     *         null. If a file name contains more than 1 '.', the characters
     *         after the last '.' are returned.
     */
    public static String getFileExtension(String fileName) {
        // Worked example: for "a.b.html#top", length is 12 and '#' is at index 8.
        int length = fileName.length();
        int pos1 = fileName.lastIndexOf('#');
        // Without a '#', the end of the string bounds the search; with one, the part from the last
        // '#' onward is ignored.
        int pos2 = (pos1 == -1) ? length : pos1;

        // Searches backward from pos2, so in the example the last '.' before index 8 is at index
        // 3.
        pos1 = fileName.lastIndexOf('.', pos2);
        // In "a#b.c" the '.' lies after the '#', so the search from index 1 finds no dot and null
        // is returned.
        if (pos1 != -1) {
            // Takes the characters between the dot and pos2, here substring(4, 8), which gives
            // "html".
            return fileName.substring(pos1 + 1, pos2);
        }
        return null;
    }
}
