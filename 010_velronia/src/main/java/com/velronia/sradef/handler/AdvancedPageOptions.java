package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteContext;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

public class AdvancedPageOptions extends PageHandler {

	private void buildPageList( String accessKeyName ) {
		
		// Get the name of the current site. This will be used below for criteria to database to retrieve records. 
		String siteName = SiteContext.getInstance().getSiteName(request); 
		
		// Prepare the query
		StringListQuery listQuery = new StringListQuery( this.dbConnection );
		List list = listQuery.queryFirstColumn(siteName); 

		// Do we have any entries?
		if ( list == null || list.size() == 0 ) {
			return;
		}
		
		// Build a list of pages
		StringBuffer settingsStr = new StringBuffer( 512 );   
		settingsStr.append(StringDecoder.decode("")); 
		for ( int i = 0; i < list.size(); i++ ) {
			// If we have an entry
			if ( list.get(i) != null ) {
				String entry = escapeHtml( (String)list.get(i) );
				settingsStr.append(StringDecoder.decode("") + entry + StringDecoder.decode("") + entry + StringDecoder.decode("") );
			}
		}

		// Add the request attribute
		request.setAttribute(StringDecoder.decode(""), settingsStr.toString() );
		
	}

	
	/**
	 * Encodes text for inclusion in HTML markup
	 * @param text text to encode
	 */
	private static String escapeHtml( String text ) {
		StringBuilder sb = new StringBuilder( text.length() + 16 );
		for ( int i = 0; i < text.length(); i++ ) {
			char ch = text.charAt( i );
			switch ( ch ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( ch );
			}
		}
		return sb.toString();
	}

	
	/**
	 * Displays the details of the selected mapping
	 * @param KEYWORD key of the mapping to display
	 */
	private void showMapping( String KEYWORD ) {
		
		// Let's validate the parameters
		if ( KEYWORD == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}
		
		// Get the name of the current site. This will be used below for criteria to database to retrieve records. 
		String siteName = SiteContext.getInstance().getSiteName(request); 
		
		// Find keyword
		TemplateRenderer renderer = new TemplateRenderer(); 
		ExMAPPING map = renderer.findMapping( dbConnection, KEYWORD, siteName ); 
		if ( map == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}

		// Get a list of pages and add to request
		buildPageList( map.getACCESSKEY() ); 
		
		// Set the attributes
		request.setAttribute( StringDecoder.decode(""), map.getSHORTNAME() ); 
		request.setAttribute( StringDecoder.decode(""), map.getKEYWORD() ); 
		request.setAttribute( StringDecoder.decode(""), map.getDESCRIPTION() ); 
		request.setAttribute( StringDecoder.decode(""), map.getACCESSKEY() ); 		

		// Success
		dispatchToJsp( StringDecoder.decode("") ); 
		
	}

	
	/**
	 * Main 'public' method. See parent class for details. Overriding this method.
	 */
	@Override
	public boolean handle(){
		
		// Key of the mapping
		String ACCESSKEY = request.getParameter( "" );
		
		// What is the parameter action? 
		String action = request.getParameter( StringDecoder.decode("") ); 
		
		// If not supplied, we show the mapping
		if ( action == null ) {
			showMapping( ACCESSKEY ); 
		}

		// Update mapping
		else if ( action.equals( StringDecoder.decode("") ) ) {
			updateMapping( ACCESSKEY );
		}


		// Success
		return true; 	
		
	}
	
	
	private void updateMapping( String accessKey ) {
		
		// Let's validate the parameters
		if ( accessKey == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}
		
		// Get the name of the current site. This will be used below for criteria to database to retrieve records. 
		String siteName = SiteContext.getInstance().getSiteName(request); 
		
		// Find keyword
		TemplateRenderer renderer = new TemplateRenderer(); 
		ExMAPPING map = renderer.findMapping( dbConnection, accessKey, siteName ); 
		if ( map == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}

		// Gather parametrs from HTML form
		String shortName = request.getParameter( StringDecoder.decode("") ); 
		String description = request.getParameter( StringDecoder.decode("") ); 
		String keyword = request.getParameter( StringDecoder.decode("") ); 
		
		// Update mapping
		map.setKEYWORD( shortName ); 
		map.setDESCRIPTION( description ); 
		map.setACCESSKEY( keyword ); 
		
		// Save the record
		try {

			// Save the record
			map.post(); 

			// Success
			request.setAttribute( StringDecoder.decode(""), accessKey ); 
			worker.forwardTo( StringDecoder.decode(""), request, response ); 
			
		}
		catch ( SQLException se ) {
			LoggingFW.log( 40000, this, se.getMessage(), se ); 
			displayInternalServerError(); 
		}	
		
	}
	
}
