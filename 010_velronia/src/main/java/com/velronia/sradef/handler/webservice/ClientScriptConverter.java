package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class formats content for use by client side scripts and sends it to
 * the client as XML. It can be extended by classes that obtain the content
 * in another way.
 * 
 * 
 */
public class ClientScriptConverter extends PageHandler {

	// Markers used by removeFormatting
	private static final String scriptOpenTag="";
	private static final String scriptCloseTag="";
	private static final String cssOpenTag = "";
	private static final String cssCloseTag = "";
	
	private static final String emptyValue = ""; //$NON-NLS-1$

	
	/**
	 * Sends out the given XML string to the writer. This does not check for
	 * nulls or any other error conditions.
	 * 
	 * @param p Writer to send data to
	 * @param data Content to send in XML format
	 */
	protected void sendXml( PrintWriter p, String data ){
		LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + data ); //$NON-NLS-1$
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		p.println( "" ); //$NON-NLS-1$
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		p.println( StringDecoder.decode( "" ) + data + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
	}

	
	/**
	 * This method will format the String data if the request object indicates
	 * that data should be formatted. 
	 * 
	 * @param req Request object
	 * @param full Indicates whether the result should contain the base url and
	 * 			the style sheet.
	 * @param data Content which may or may not have fomrmatting tags
	 */
	protected String formatData(HttpServletRequest req, boolean full, String data, String cssFileName){
		String s_ua;
		if( (s_ua = req.getHeader( StringDecoder.decode( "" ) )) == null){ //$NON-NLS-1$
			return data;
		}

		if( s_ua.toLowerCase().indexOf( StringDecoder.decode( "" ) ) < 1 && s_ua.toLowerCase().indexOf( StringDecoder.decode( "" ) ) < 1 ){ //$NON-NLS-1$ //$NON-NLS-2$
			return data;
		}
		
		if( full ){
			String host = getHostName();
			StringBuilder sb = new StringBuilder(1024);
			sb.append( getBaseUrl( host ));
			sb.append( data );
			sb.append( getStyleSheet( host, cssFileName ));
			data = sb.toString();			
			LoggingFW.log( 10000, this, data);
		}
		else{
			data = removeFormatting( data );
		}
		return data;
	}
	
	/**
	 * Sends out the XML directly. This method assumes content is already 
	 * formatted in XML format.
	 * 
	 * @param xmlData
	 */
	protected void sendXml( String xmlData ){
		response.setContentType( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		try {
			PrintWriter p = new PrintWriter( response.getOutputStream());
			sendXml( p, xmlData );
			p.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
		}
		
	}
	
	/**
	 * Processes the given request to obtain data, applies formatting if needed,
	 * and sends XML to the client
	 * 
	 */
	@Override
	public boolean handle() {
		String full = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String content = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		String cssFileName = request.getParameter( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		if( cssFileName == null || full== null || content==null ){
			sendXml( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		}
		else{
			if( cssFileName.equalsIgnoreCase( StringDecoder.decode( "" ))) //$NON-NLS-1$
				cssFileName = ""; //$NON-NLS-1$
			sendXml( formatData( request, full.equals( StringDecoder.decode( "" ) ), content, cssFileName ) ); //$NON-NLS-1$
		}
		return true;
	}
	
	/**
	 * Returns the CSS embedded string for injecting into HTML
	 * 
	 * @param hostName
	 * @return String CSS content of the configured css file. If hostname is
	 * not provided, no CSS is included.
	 */
	protected String getStyleSheet( String hostName, String cssFileName ){
		if( hostName == null || hostName.trim().length()==0 )
			return StringDecoder.decode( "" ); //$NON-NLS-1$
			
		// Try to use the configured css file
		File cssFile = new EditorCSS().getCssFileName(request);
		String styleSheetContent = "";
		if( cssFile.exists()) {
			try {
				styleSheetContent = FileUtil.readFileToString( cssFile );
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
				styleSheetContent = "";
			}
		}
		
		styleSheetContent = StringDecoder.decode( "" ) + styleSheetContent + StringDecoder.decode( "" ); //$NON-NLS-1$ //$NON-NLS-2$
		return "" + styleSheetContent + StringDecoder.decode( "" ) + ""; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
	}
	
	/**
	 * Returns the hostname from the request header, prefixed according to the
	 * protocol of the request.
	 * 
	 * @return Hostname with its prefix
	 */
	protected String getHostName(){
		String protocol = request.getProtocol().toLowerCase();
		String prefix;
		if( protocol.startsWith( StringDecoder.decode( "" )) ) //$NON-NLS-1$
			prefix = StringDecoder.decode( "" ); //$NON-NLS-1$
		else
			prefix = StringDecoder.decode( "" ); //$NON-NLS-1$

		return prefix + StringDecoder.decode( "" ) + request.getHeader( StringDecoder.decode( "" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
	/**
	 * This method removes formatting from the String. This means that the
	 * content enclosed by the script and css markers is cut out.
	 * @param input
	 * @return Input without the marked parts
	 */
	public static String removeFormatting( String input ){
		int start = input.indexOf(scriptOpenTag);
		int end = input.indexOf(scriptCloseTag) + scriptCloseTag.length();
		
		// If only the end tag is found
		if( start <=0 && end > scriptCloseTag.length()){
			input = input.substring(end);
		}

		// If both tags are found
		else if( start > 0 && end > scriptOpenTag.length()+2){
			String starts = input.substring( 0, start );
			String ends = input.substring(end);
			input = starts + ends;
		}
		
		// Now do the same for css
		start = input.indexOf(cssOpenTag);
		end = input.indexOf(cssCloseTag) + cssCloseTag.length();
		
		// If only the end tag is found
		if( start <=0 && end > cssCloseTag.length()){
			input = input.substring(end);
		}

		// If both tags are found
		else if( start > 0 && end > cssOpenTag.length()+2){
			String starts = input.substring( 0, start );
			String ends = input.substring(end);
			input = starts + ends;
		}
		return input;
	}
	

	/**
	 * This method returns the base url built from the given host name, or an
	 * empty string if no host name is given.
	 * 
	 * @return String Base URL
	 */
	protected String getBaseUrl( String hostName ){
		if( hostName == null || hostName.trim().length()==0)
			return "";			 //$NON-NLS-1$ 

		return StringDecoder.decode( "" ) + hostName + StringDecoder.decode( "" ) + "" ; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
	}
}
