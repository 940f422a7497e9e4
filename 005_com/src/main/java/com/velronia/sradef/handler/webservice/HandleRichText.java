package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class HandleRichText extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String space = request.getParameter( StringDecoder.xorDecode( "" ) );
		String VAR = request.getParameter( StringDecoder.xorDecode( "" ) );
		String ssize = request.getParameter( StringDecoder.xorDecode( "" ) );

		if( space == null || VAR == null || ssize == null || VAR.isEmpty() ){
			getParsedData( StringDecoder.xorDecode( "" ), "", "" );
			return true;
		}

		getParsedData( space, VAR, ssize );
		return true;
	}

	protected void getParsedData( PrintWriter out, String data, String VAR, String ssize ) {

		String subdata = data;
		String remove = ""; // Text to be removed from the content
		String repl = "";

		while( subdata.indexOf( StringDecoder.xorDecode( "" ) ) != -1 ){

			// Find the point where the match is started and ended

			int end = -1, begin = -1;

			begin = subdata.indexOf( StringDecoder.xorDecode( "" ) ) + 27;

			if( ( end = subdata.toLowerCase().indexOf( StringDecoder.xorDecode( "" ), begin ) ) == -1 ){

				end = subdata.toLowerCase().indexOf( StringDecoder.xorDecode( "" ), begin );
			}

			// Found text to be removed
			String found = subdata.substring( begin, end );
			int tagStart = 0;

			// Now find out where the tag was started
			// Start by reverse looping
			char c[] = subdata.toCharArray();

			for( int i = begin - 1; i >= 0; i-- ){
				if( c[i] == '<' ){ // Found it, so record its position and terminate the loop process
					tagStart = i;
					break;
				}
			}

			/*
			 * Extend the end past the closing tag so that it is removed too
			 */
			end = begin + ( found.length() - 1 ) + 4 + 1;

			remove = subdata.substring( tagStart, end );

			repl = StringDecoder.xorDecode( "" ) + remove;

			String TRCA = "";

			if( ssize != null && ssize.equalsIgnoreCase( StringDecoder.xorDecode( "" ) ) ){
				TRCA = StringDecoder.xorDecode( "" );
			}

			subdata = subdata.replaceAll(repl, StringDecoder.xorDecode( "" ) + VAR + TRCA + StringDecoder.xorDecode( "" ) + escapeDollars(found) + StringDecoder.xorDecode( "" ) );
		}

		out.println( subdata );

	}

	protected void getParsedData( String data, String VAR, String ssize ) {

		response.setContentType( "" );
		PrintWriter out;

		try {
			ServletOutputStream outx = response.getOutputStream();
			getParsedData( out = new PrintWriter( outx ), data, VAR, ssize );
			out.flush();
		} catch( IOException ex ){
			LoggingFW.log( 40000, this, ex.getMessage() );
			return;
		}
	}

	private String escapeDollars( String repl ) {
		char cc[] = repl.toCharArray();
		StringBuilder sb = new StringBuilder();

		for( int i = 0; i < cc.length; i++ )
			{
			if( cc[i] == '$' ){
				sb.append( StringDecoder.xorDecode( "" ) );
			}
			sb.append( cc[i] );
		}
		return sb.toString();
	}
}
