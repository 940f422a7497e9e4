/*
 * Lets the user browse and tail log files. handle() either lists the files in the log directory or
 * shows the end of one file as text. A request for a missing file falls back to the list page with
 * a message attribute set. Content is read with FileTail, limited to a line count and an optional
 * filter.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.StringDecoder;

public class LogViewer extends BaseRequestHandler {

    private void listLogFiles () {
        final File logDir = new File( StringDecoder.xorDecode( "" ) );
        final File logFiles[] = logDir.listFiles();

        final List<File> logFileCollection = new ArrayList<File>( logFiles.length );

        for ( int i = 0; i < logFiles.length; i++ ) {
            if ( logFiles[i].getName().endsWith( StringDecoder.xorDecode( "" ) ) ) {
                logFileCollection.add( logFiles[i] );
            }
        }

        // Compares lowercased names so the list is sorted case-insensitively; two names that
        // differ only in case compare as equal.
        Collections.sort( logFileCollection, new Comparator<File>() {
            @Override
            public int compare ( final File o1, final File o2 ) {
                final String fName1 = o1.getName().toLowerCase();
                final String fName2 = o2.getName().toLowerCase();
                return fName1.compareTo( fName2 );
            }
        } );

        request.setAttribute( "", logFileCollection );
        dispatchToJsp( StringDecoder.xorDecode( "" ) );

    }

    private String readLogContent ( final String name, final int lineCount, final String filter ) {
        // Only the bare file name is used, so the file stays inside the log directory
        final File logFile = new File( StringDecoder.xorDecode( "" ), new File( name ).getName() );
        if ( !logFile.exists() ) {
            // Silently list files and forget everything. The file does not exist.
            request.setAttribute( "", StringDecoder.xorDecode( "" ) );
            listLogFiles();
            // Returns null so displayLogContent() skips displayText(), because the list page has
            // already been dispatched.
            return null;
        }
        final FileTail ft = new FileTail( logFile );
        final String o = ft.tail( lineCount, filter, false );
        return o;
    }

    private void displayLogContent () {
        final String fileName = request.getParameter( StringDecoder.xorDecode( "" ) );
        final String filter = request.getParameter( StringDecoder.xorDecode( "" ) );
        String lineCounts = request.getParameter( StringDecoder.xorDecode( "" ) );
        int lines = 200;
        // The line count comes from the request, and 200 is passed to toInt as the fallback value.
        lines = CommonUtil.toInt( lineCounts, lines );

        final String contentOfLog = readLogContent( fileName, lines, filter );

        if ( contentOfLog != null ) {
            displayText( contentOfLog );
        }
    }

    @Override
    public boolean handle () {
        final String action = request.getParameter( StringDecoder.xorDecode( "" ) );

        if ( ( action != null ) && ( action.equals( StringDecoder.xorDecode( "" ) ) ) ) {
            displayLogContent();

        } else {
            listLogFiles();
        }

        // Returns false on both paths, even though each path has already dispatched or written a
        // response.
        return false;
    }

}
