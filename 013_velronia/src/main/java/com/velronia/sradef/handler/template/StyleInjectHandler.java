/*
 * Answers a posted page inside an XML envelope. For user agents containing "firefox" or "msie"
 * (case-insensitive) with r2f equal to "true", it puts a base href block before the data and a CSS
 * block after it. For those agents with any other r2f value, it removes both blocks with
 * stripCssBoundaries. Other agents get the data back unchanged. Each path ends in sendXmlResponse,
 * which wraps the text in CDATA.
 */
package com.velronia.sradef.handler.template;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.worker.OperationHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

/**
 * Returns posted page data with the CSS and base href boundaries embedded or stripped, depending on the browser and the r2f parameter.
 */
public final class StyleInjectHandler extends OperationHandler {

	/**
	 * A blank urlHost yields a link to the editorCss operation. Otherwise the CSS file's text is
	 * inlined in a style element, which stays empty when the file is missing or cannot be read.
	 */
	private String buildCssBlock( final String urlHost ) {

		if ( urlHost == null || urlHost.trim().length() == 0 )
			return "<!-- CSSBoundary2Start --><link rel=\"stylesheet\" type=\"text/css\" href=\"/app?operation=editorCss\" />\r\n" + "\r\n" + "<!-- CSSBoundary2End -->";

		EditorCSS ec = new EditorCSS();
		File cssFile = ec.getCssFileName( request );
		String css = "";

		if ( cssFile.exists() ) {
			try {
				css = TimeFormatter.readFile( cssFile );
			} catch ( IOException e ) {
				LoggingFW.log( 40000, this, e.getMessage(), e );
				css = "";// just in case
			}

		}
		css = "<style>\r\n" + css + "\r\n</style>";
		return "<!-- CSSBoundary2Start -->" + css + "\r\n " + "<!-- CSSBoundary2End -->";
	}

	@Override
	public final boolean handle() {
		String embedBase = request.getParameter( "r2f");
		String data = request.getParameter( "data");
		String siteName = request.getParameter( "siteName");

		// All three parameters are required. If any is absent, the error text goes back in the
		// same envelope and the handler still reports the request as handled.
		if ( siteName == null || embedBase == null || data == null ) {
			sendXmlResponse( "A required is missing.");
			return true;
		}

		if ( siteName.equalsIgnoreCase( "RootDir"))
			siteName = "";

		String output = null;
		String agent = request.getHeader( "user-agent" );

		if ( agent != null && ( agent.toLowerCase().indexOf( "firefox" ) > 0 || agent.toLowerCase().indexOf( "msie" ) > 0 )) {
			if ( embedBase.equals( "true") ) {
				String urlHost = null;
				String protocol = request.getProtocol().toLowerCase();
				if ( protocol.startsWith( "https" ))
					urlHost = "https";
				else
					urlHost = "http";
				// urlHost always starts with "http" here, so the blank check below always passes
				// and the base block is always added.
				urlHost += "://" + request.getHeader( "host" );

				StringBuffer sb = new StringBuffer();
				if ( urlHost != null && urlHost.trim().length() != 0 ) {
					sb.append( "<!-- CSSBoundaryStart -->" ).append( "\r\n" ).append( "<base href=\"" ).append( urlHost ).append( "\" >" ).append( "\r\n " ).append( "<!-- CSSBoundaryEnd -->" );
				}

				sb.append( data );
				sb.append( buildCssBlock( urlHost ));
				output = sb.toString();
				LoggingFW.log( 10000, this, output );
			}else
				output = stripCssBoundaries( data );// only strip CSS
		} else {
			output = data;// no changes
		}

		sendXmlResponse( output );
		return true;
	}

	public static String stripCssBoundaries( String data ) {

		// Part 1: the base href block
		String startMarker = "<!-- CSSBoundaryStart -->";
		String endMarker = "<!-- CSSBoundaryEnd -->";

		int start = data.indexOf( startMarker );
		// When the end marker is absent, indexOf gives -1, so end becomes the marker length minus
		// one and fails both tests below.
		int end = data.indexOf( endMarker ) + endMarker.length();

		// A start index of zero or below covers a missing start marker and one at the very
		// beginning; everything through the end marker is dropped. With the start marker later, as
		// in "ab" + block + "cd", only the block is cut, giving "abcd".
		if ( start <= 0 && end > endMarker.length() )
			data = data.substring( end );// drop everything up to the end marker

		else if ( start > 0 && end > endMarker.length() + 2 )
			data = data.substring( 0, start ) + data.substring( end ); // keep the text before the start marker

		// Part 2: the internal style sheet block
		startMarker = "<!-- CSSBoundary2Start -->";
		endMarker = "<!-- CSSBoundary2End -->";

		start = data.indexOf( startMarker );
		end = data.indexOf( endMarker ) + endMarker.length();

		if ( start <= 0 && end > endMarker.length() )
			data = data.substring( end );// drop everything up to the end marker
		else if ( start > 0 && end > endMarker.length() + 2 )
			data = data.substring( 0, start ) + data.substring( end ); // keep the text before the start marker

		return data;

	} // method

	private void sendXmlResponse( String output ) {

		response.setContentType( "text/xml" );
		try {
			ServletOutputStream sos = response.getOutputStream();
			PrintWriter out = new PrintWriter( sos );

			String data = output;
			LoggingFW.log( 10000, this, "Sending " + data );

			out.println( "<?xml version=\"1.0\" encoding=\"CP819\" ?>" );
			out.println( "" );
			out.println( "<modifiedAnswer>" );
			// Each "]]>" in the data is split across two CDATA sections so it cannot close the
			// section early.
			out.println( "<pageData><![CDATA[" + data.replace( "]]>", "]]]]><![CDATA[>" ) + "]]></pageData>" );
			out.println( "</modifiedAnswer>" );
			out.flush();
		} catch ( IOException e ) {
			LoggingFW.log( 40000, this, e.getMessage() );
		}
	}

}
