/*
 * Wraps a File so that files can be sorted through Comparable by name, size or modification time,
 * with an optional reversal.
 */
package com.velronia.commons.util;

import java.io.File;

public class SortableFile implements Comparable<SortableFile> {
    public static final int SORT_BY_DATE = 1, SORT_BY_SIZE = 2, SORT_BY_NAME = 3;
    private File file;

    /**
     * Only the receiver's mode and reverse flag are used, so every element of one sort should
     * share them. A mode other than the three constants makes all files compare equal. Name order
     * is case-sensitive String order. Example: sizes 10 and 20 give -1, or 1 when reversed.
     */
    @Override
    public  int compareTo( SortableFile f2) {

        int result = 0;
        switch ( sortMode) {
            case SORT_BY_NAME:
                result = file.getName().compareTo( f2.file.getName());
                break;

            case SORT_BY_SIZE:
                result = Long.compare( this.file.length(), f2.file.length() );
                break;

            case SORT_BY_DATE:
                result = Long.compare( this.file.lastModified(), f2.file.lastModified() );
                break;
        }
        return reverse ? result * -1 : result;
    }

    private int sortMode;
    private boolean reverse;

    public File getFile() {
        return file;
    }

    public SortableFile( File f, int m, boolean r) {
        file = f;
        sortMode = m;
        reverse = r;
    }
}
