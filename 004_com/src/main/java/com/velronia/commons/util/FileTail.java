package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

/**
 * Provides the last N lines of a file.
 */
public class FileTail {
    /* == Members == */
    private File file;


    public String tail(int lines, String filter, boolean fixHtml) {
        return tail(lines, filter, fixHtml, null);
    }


    /*-------------------------------------------------------------------------------------------
     | Tails the file
     *-------------------------------------------------------------------------------------------
     |
     | Only lines matching inclFilter are kept when it is not empty. The kept lines are also
     | added to the given list when it is not null.
     *-------------------------------------------------------------------------------------------
     */
    public String tail(int noOfLines4Display, String inclFilter, boolean convertToHtml, List<String> lines) {

        String[] lineArray = new String[noOfLines4Display];

		/*---------------------------------------------------------------------------------------
		 | Read the file and process only the last noOfLines4Display lines. Initially
		 | lineSearchIdx will be zero, and then as we read the file, it'll keep
		 | increasing until it reaches noOfLines4Display. Then it'll roll over.
		 *---------------------------------------------------------------------------------------
		 */
        int lineSearchIdx = 0;
        String s;

        try {
            LineNumberReader lineReader = new LineNumberReader( new BufferedReader(
                    new FileReader( file ) ) );

            while ( ( s = lineReader.readLine() ) != null ) {

                if ( inclFilter != null && inclFilter.length() > 0 ) {
                    if ( !RegexUtil.containsPattern( s, inclFilter ) ) {
                        continue;
                    }
                }

                if ( lineSearchIdx >= noOfLines4Display ) {
                    lineSearchIdx = 0;
                }

                lineArray[lineSearchIdx++] = s;
            }
            lineReader.close();

            if ( convertToHtml ) {
                for ( int idx = 0; idx < lineArray.length; idx++ ) {
                    lineArray[idx] = TGlob.fixHtmlString( lineArray[idx] );
                }
            }

			/*-------------------------------------------------------------------------------
			 | Write the contents to string buffer
			 |
			 | What needs to be written out is as follows:
			 |
			 | (a) lineArray[ lineSearchIdx ] to the end of lineArray
			 | (b) and then lineArray[ 0 ] to lineArray[ lineSearchIdx - 1 ]
			 *-------------------------------------------------------------------------------
			 */
            StringBuffer sb = new StringBuffer( 32000 );
            for ( int idx = lineSearchIdx; idx < noOfLines4Display; idx++ ) {
                if ( lineArray[idx] != null ) {
                    sb.append( lineArray[idx] ).append( TGlob.LINE_SEP );
                    if ( lines != null ) {
                        lines.add( lineArray[idx] );
                    }
                }
            }

            for ( int idx = 0; idx < lineSearchIdx; idx++ ) {
                if ( lineArray[idx] != null ) {
                    sb.append( lineArray[idx] ).append( TGlob.LINE_SEP );
                    if ( lines != null ) {
                        lines.add( lineArray[idx] );
                    }
                }
            }

            return ( sb.toString() );
        } catch ( FileNotFoundException e ) {
            return ( unnamed.h.k("") + file.getAbsolutePath() + unnamed.h.k("") );
        } catch ( IOException e ) {
            return ( unnamed.h.k("") + e.getMessage() );
        }
    }


    /*-------------------------------------------------------------------------------------------
     | Implements console behavior to FileTail class
     *-------------------------------------------------------------------------------------------
     */
    public static void main(String[] args) {
        FileTail tailer = new FileTail( unnamed.h.k("") );
        long start = System.currentTimeMillis();
        String s = tailer.tail( 20, null, false );
        long end = System.currentTimeMillis();
        System.out.println( unnamed.h.k("") + ( end - start ) + unnamed.h.k("") );

        System.out.println( s );

    }

    public FileTail(File f) {
        this.file = f;
    }


    public FileTail(String path) {
        this.file = new File( path );
    }
}
