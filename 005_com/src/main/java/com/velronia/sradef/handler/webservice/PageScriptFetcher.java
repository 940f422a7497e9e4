package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.plugin.ComponentRegistry;

import java.sql.Connection;

import unnamed.StringDecoder;

/**
 * Sends the script data of a page as XML, either rendered or with its formatting removed.
 */
public class PageScriptFetcher extends ClientScriptConverter {

    private String queryPageScript( Connection conn,  String SUB, String type ){
               
        return ComponentRegistry.getInstance().transform( conn, SUB, type, request );
    }
    
    @Override
    public boolean handle() {

        String rendered = request.getParameter( StringDecoder.xorDecode( "" ) );
        String style = request.getParameter( StringDecoder.xorDecode( "" ) );
        String pagename = request.getParameter( StringDecoder.xorDecode( "" ) );
        
        /*
         * Validate style parameter, will be null if not specified in parameter
         */
        if( rendered == null || style == null || pagename == null ){
            sendXml( StringDecoder.xorDecode( "" ) );
            return true;
        }
        else{
            String space = fetchPageData( pagename, style );
            sendXml( formatData( request, rendered.equals( StringDecoder.xorDecode( "" ) ), space, style ) );
        }
        return true;
    }
      
    protected String fetchPageData( String pagename, String style ){
    
        PageRenderer pr = new PageRenderer();
        String space = null; 
        ExMAPPING mapping;
    
        /*
         * First try the page script. If that fails, render the page mapping, then fall back to a value stored in
         * the session.
         */
        if( ( space = queryPageScript( dbConnection, pagename, style ) ) == null ){    
            if( ( mapping = pr.findMapping( dbConnection, pagename, style ) ) != null ){
                space = pr.renderMapping( dbConnection, mapping, false, request, null );
            }
            else if( ( space = (String)request.getSession().getAttribute( "" ) ) != null ) {
                request.getSession().removeAttribute( "" );
            }
            else{
                space = StringDecoder.xorDecode( "" );
            }
        }
        
        return space;
    }
}
