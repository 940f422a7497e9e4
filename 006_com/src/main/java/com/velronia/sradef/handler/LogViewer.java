/*
 * Lets a user browse log files. With the matching request parameter it reads one chosen file
 * through AuditLogReader, using a requested line count and search text, and writes the result as
 * plain text. Otherwise, or when the file cannot be read, it lists the folder's files with a given
 * name ending, sorted by name.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.AuditLogReader;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.StringDecoder;

public class LogViewer extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String file = this.request.getParameter( StringDecoder.d(""));
		if ( file != null && file.equals( StringDecoder.d("")))
			showLogFile();
		else
			listLogFiles();
		return false;
	}
	
	
	private String readLogFile( String filename, int numLines, String textToSearch) {
		File base = new File( StringDecoder.d(""), "");
		File f = new File( StringDecoder.d(""), filename);
		// The file is read only if it exists and its canonical path lies under the base folder, so
		// a name like ../x that resolves elsewhere is refused and the list is shown instead; null
		// tells showLogFile to stop.
		if ( !f.exists() || !isInsideFolder( base, f)) {
			this.request.setAttribute( "", StringDecoder.d(""));	
			listLogFiles();
			return null;
		}

		AuditLogReader alr = new AuditLogReader( f);
		String txt = alr.read( numLines, textToSearch, false);
		return txt;
	}

	/**
	 * Checks whether the given file lies within the given folder
	 */
	private static boolean isInsideFolder( File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			// The trailing separator keeps a sibling folder sharing the prefix from matching, e.g.
			// base /var/log would otherwise accept /var/logs/a.txt.
			if ( !basePath.endsWith( File.separator))
				basePath += File.separator;
			return path.startsWith( basePath);
		} catch ( IOException iX) {
			return false;
		}
	}
	

	/**
	 * Display the content of a selected log file in a text box 
	 */
	private void showLogFile( ) {
		
		String filename = request.getParameter( StringDecoder.d(""));
		String textToSearch = request.getParameter( StringDecoder.d(""));
		// 200 is passed as the fallback line count.
		int numLines = FileUtils.parseInt( request.getParameter( StringDecoder.d("")), 200);
		
		String txt = readLogFile( filename, numLines, textToSearch);
		// readLogFile has already dispatched the file list when it returns null, so nothing more
		// is written.
		if ( txt == null)
			return;
		this.displayText( txt);
		return;
	}
	
	/**
	 * List the log files, sorted by name
	 */
	@SuppressWarnings("unchecked")
	private void listLogFiles() {
		
		File dir = new File( StringDecoder.d(""));
		
		File[] dirs = dir.listFiles();
		List<File> files = new ArrayList<>( dirs.length);
		for ( int x=0; x<dirs.length; x++) 
      		if ( dirs[x].getName().endsWith( StringDecoder.d("")))
      			files.add(  dirs[x]);
          
      	
		// Names are compared in lower case, so letter case does not affect order, e.g. App.log,
		// beta.log, Core.log.
		Collections.sort(files,
				 new Comparator() {
				 public int compare( Object o1, Object o2 ) {
					 File p1 = ( File ) o1;
					 File p2 = ( File ) o2;
					 return p1.getName().toLowerCase().compareTo( p2.getName().toLowerCase() );
				 }
			 }
		 );
		
      	request.setAttribute( StringDecoder.d(""), files);
      	dispatchToJsp( StringDecoder.d(""));
	}


}
