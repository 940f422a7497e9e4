/*
 * Answers a request with the pages of the current site's category as XML. handle takes the
 * category from the site name and hands it to displayPageList. displayPageList opens the servlet
 * output stream and writes the list through a PrintWriter. Records come from
 * ComponentRegistry.runQuery first. When that returns null, a StringQueryList over the shared
 * dbConnection is walked instead. Each page becomes four lines: an opening line, a subject line, a
 * URL line and a closing line.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.StringQueryList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;
import com.velronia.sradef.plugin.ComponentRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Sends the list of pages of a category as XML.
 */
public class GenerateXMLPageList extends BaseRequestHandler{
    private static final String EMPTY_TEXT = "";

    protected void displayPageList( String category ){
    
        // The content type is set before the output stream is opened.
        response.setContentType( StringDecoder.xorDecode( "" ) );        
        PrintWriter out;
        
        try {        
            ServletOutputStream outx = response.getOutputStream();
            displayPageList( out = new PrintWriter( outx ), category );
            // The flush is needed because the PrintWriter buffers output; without it the list
            // would not reach the client.
            out.flush();
        }
        catch( IOException ex ){
            // I/O failures are only logged, and handle still reports the request as handled.
            LoggingFW.log( 40000, this, ex.getMessage() );
            return;            
        }
    }
    
    /*
     * Query the page list for a category, using the index from the request attribute or the worker's default
     */
    private List<String []> queryPageList( Connection conn, String catname ) {
               
        // A request attribute can override the index. Without it, the current user name is used.
        String index = (String)request.getAttribute( "" );
        if( index == null ){
            index = worker.getCurrentUserName();
        }
        
        // A null result is the signal for displayPageList to query the pages directly.
        return ComponentRegistry.getInstance().runQuery( conn, catname, index, request );
    }
 
    protected void displayPageList( PrintWriter out, String category ) {  	
    	
        // The header lines are written before any query, so they are sent even if the query fails.
        out.println( StringDecoder.xorDecode( "" ) );
        out.println( "" );
    	out.println( StringDecoder.xorDecode( "" ) );    	
    
        List<String[]> records = queryPageList( dbConnection, category );

        /*
         * Query the pages directly when no list was returned
         */
        if( records == null ){
        
            StringQueryList pgquery = new StringQueryList( dbConnection );

        	try{
                // countRows is given the normalized category plus a suffix, and its count only
                // guards the loop. The loop reads current() before the first next(), so it reads
                // the row the query is positioned on right after counting.
                int records2 = pgquery.countRows( PageRenderer.normalizeOrEmpty(category) + StringDecoder.xorDecode( "" ) );
                if( records2 > 0 ){
                    while(true){          	
        		    	out.println( StringDecoder.xorDecode( "" ) );
        		    	out.println( StringDecoder.xorDecode( "" ) + pgquery.current().getSUBJECT() + StringDecoder.xorDecode( "" ) );
        		    	out.println( StringDecoder.xorDecode( "" ) + pgquery.current().getShortNameUrl() + StringDecoder.xorDecode( "" ) );
        		    	out.println( StringDecoder.xorDecode( "" ) );
        		    	// The loop stops when next() reports no further row.
        		    	if( pgquery.next() == false ) break;
                    }
                }
        	} 
        	catch( SQLException ex ){
        		// Rows already written stay in the output, and the closing line below is still
        		// sent.
        		LoggingFW.log( 40000, this, ex.getMessage(), ex );
        	}
    		
        }
        
        else{
        
            // Each record needs at least two elements: element 0 fills the subject line and
            // element 1 the URL line.
            for( int i = 0; i < records.size(); i++ ){
                out.println( StringDecoder.xorDecode( "" ) );
                out.println( StringDecoder.xorDecode( "" ) + records.get(i)[0] + StringDecoder.xorDecode( "" ) );
                out.println( StringDecoder.xorDecode( "" ) + records.get(i)[1] + StringDecoder.xorDecode( "" ) );        
                out.println( StringDecoder.xorDecode( "" ) );
            }
        }
    	// The closing line is written on both paths.
    	out.println( StringDecoder.xorDecode( "" ) );
    }

    @Override
    public boolean handle(){

    	SiteTemplates tmp = SiteTemplates.getInstance();
        String category = tmp.getSiteName( request );    	
        displayPageList( category );
        return true;
    }
}
