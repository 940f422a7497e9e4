/*
 * Rewrites every slash and backslash in a path to the platform separator; for example "a/b\c"
 * becomes "a\b\c" where the separator is '\'. Any other separator leaves the path unchanged.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils;

public class PathConverter {
      
    public static String convertSeparators(final String path) {
        final char fileSeparatorChar = FileUtils.FILE_SEPARATOR.charAt(0);
        if (fileSeparatorChar == '/') {
            return path.replace('\\','/');
        }
        else if (fileSeparatorChar == '\\') {
            return path.replace('/','\\');
        }
        return path;
    }

}
