/*
 * Collects results from a fixed file through FileTailer: after the base setup and the default
 * message and tab table, it reads a text and an optional count, passes both to readTail with a
 * result list, stores the list on the request and redirects to the result page.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.FileTailer;
import com.velronia.util.FileUtils;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class SearchHandler extends BaseActionHandler {

	@Override
	public boolean process() {		
		super.process();
	    
		putMessage( StringDecoder.decode( "" ) );
		
		putTable( new String[][] { 
			{ "",
			StringDecoder.decode( "" ) }, 
			{ StringDecoder.decode( "" ), 
			StringDecoder.decode( "" ) } } );
	        
	    String text = request.getParameter( StringDecoder.decode( "" ) );
	    int max = 100;
	        
	    // The count stays 100 unless FileUtils.isInteger accepts the parameter, which is then
	    // parsed.
	    if( FileUtils.isInteger( request.getParameter( StringDecoder.decode( "" ) ) ) ){
	    	max = Integer.parseInt( request.getParameter( StringDecoder.decode( "" ) ) );
	    }
	        
	    FileTailer tailer = new FileTailer( StringDecoder.decode( "" ) );
	    // Capacity 200 only presizes the list; readTail decides how many results it gets.
	    ArrayList resultSet = new ArrayList(  200 );
	    tailer.readTail( max, text, true, resultSet );
	    request.setAttribute( StringDecoder.decode( "" ), resultSet );
	        								
		redirectTo( StringDecoder.decode( "" ) );
		
		return true;
	}
	
}
