package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;
import java.io.PrintWriter;

import unnamed.StringDecoder;

/**
 * This class contains code to pre-parse rich text content.
 * 
 * The result is sent back to the caller as a String. This allows caller to
 * append this content to document of choice with additional code
 * 
 *
 *
 */
public class HandleRichText extends WorkerHandler {


	/**
	 * Reads the content from the request, parses it and sends the result to
	 * the client
	 * 
	 */
	@Override
	public boolean handle() {
		String content = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String id = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String cssFileName = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		if( content==null || id==null  || cssFileName == null || id.isEmpty() ){
			getParsedData( StringDecoder.decode( "" ), "", "" ); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		}
		else{
			getParsedData( content, id, cssFileName );
		}
		return true;
	}

	/**
	 * Parses the given String and sends the result to the writer
	 * 
	 * @param p Writer to send output to
	 * @param content Content to parse
	 * @param id Id put into the replaced tags
	 * @param isEditable Editable flag
	 */
	protected void getParsedData( PrintWriter p, String content, String id, String isEditable){
		String s = content;

		// Keep processing the String until no start marker is left
		while( s.indexOf( StringDecoder.decode( "" ) ) !=-1 ){ //$NON-NLS-1$
			int i = s.indexOf( StringDecoder.decode( "" ) ) + 27; //$NON-NLS-1$
			int j = s.toLowerCase().indexOf( StringDecoder.decode( "" ), i ); //$NON-NLS-1$
			
			if( j==-1 ){
				j = s.toLowerCase().indexOf( StringDecoder.decode( "" ), i ); //$NON-NLS-1$
			}
			String tagValue = s.substring(i,j);

			// Search backwards for the '<' that opens the tag
			int start = 0;
			int end = i;
			char[] buf = s.toCharArray();
			for( int k=i-1; k >=0; k-- ){
				if( buf[k] == '<'){
					start = k;
					break;
				}
			}
			
			// Found open tag
			String openTag = s.substring( start, end + tagValue.length()-1 + 4 + 1);
			
			// Now replace the tag in the strign with new one
			String from = StringDecoder.decode( "" ) + openTag; //$NON-NLS-1$
			String to = ""; //$NON-NLS-1$
			if( isEditable!=null && isEditable.equalsIgnoreCase( StringDecoder.decode( "" ))) //$NON-NLS-1$
				to = StringDecoder.decode( "" ); //$NON-NLS-1$
			to = StringDecoder.decode( "" ) + id + to + StringDecoder.decode( "" ) + prefixDollarSigns( tagValue ) + StringDecoder.decode( "" ); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			s = s.replaceAll( from,  to );
		}
		
		p.println( s );
	}
	
	/**
	 * This method finds all the dollar characters and puts a prefix before
	 * each of them, so that the string can be used as a replaceAll replacement.
	 * 
	 * @param s Input string
	 * @return Same string with a prefix before every dollar sign. 
	 */
	private String prefixDollarSigns( String s ){
		char ar[] = s.toCharArray();
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<ar.length; i++ ){
			if( ar[i]=='$' ) 
				sb.append( StringDecoder.decode( "" ) ); //$NON-NLS-1$
			sb.append( ar[i] );
		}
		return sb.toString();
	}

	/**
	 * Parses the given content and sends the finished result directly to
	 * the client
	 * 
	 * @param content Content in its raw format
	 * @param id Id put into the replaced tags
	 * @param isEditable Editable flag
	 */
	protected void getParsedData( String content, String id, String isEditable  ){
		response.setContentType( "" ); //$NON-NLS-1$
		try {
			PrintWriter p = new PrintWriter( response.getOutputStream());
			getParsedData( p, content, id, isEditable );
			p.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
		}
	}
}
