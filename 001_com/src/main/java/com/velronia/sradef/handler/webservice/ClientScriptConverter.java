/*
 * Answers a servlet request with one XML-style message. handle checks three request parameters,
 * then passes the content through formatData and writes the result with sendXml. formatData
 * returns the content unchanged unless a request header contains one of two substrings. When one
 * matches, it either wraps the content with a base URL and a style sheet built from the host name,
 * or strips marked blocks with removeFormatting.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ClientScriptConverter extends ServletHelperBase {


	private static final String cssLinkPrefix = "";
	private static final String cssLinkSuffix = "";
	
	
	private static final String htmlWrapperStart = "";
	private static final String htmlWrapperEnd = "";
	private static final String scriptTagOpen = "";
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String name = request.getParameter(StringDecoder.decode(""));
		String mapping = request.getParameter(StringDecoder.decode(""));
		String address = request.getParameter(StringDecoder.decode(""));
		
		// Any missing parameter ends the request with a fixed reply, and handle still returns true
		// in that case.
		if (address==null || name==null || mapping == null){
			sendXml(StringDecoder.decode(""));
			return true;	
		}
		
		// A matching address value, compared without regard to case, becomes an empty reference
		// id.
		if (address.equalsIgnoreCase(StringDecoder.decode(""))) address="";
		String content = formatData(request, name.equals(StringDecoder.decode("")), mapping, address);
		sendXml(content);
		return true;
	}

	
	protected String formatData(HttpServletRequest request, 
								boolean isPlain, String content, String referenceDocId) {
		String href = request.getHeader(StringDecoder.decode(""));
		if (href==null) return content;
		// A match at index 0 counts as no match, since only positions of 1 or more pass; if
		// neither substring is found past the start, the content is returned as is.
		if (href.toLowerCase().indexOf(StringDecoder.decode(""))<1 && href.toLowerCase().indexOf(StringDecoder.decode(""))<1)
			return content;
					
		
		String host = null;
		if (isPlain){
			host = getHostName();
			String baseUrl = getBaseUrl(host);
			
			// The base URL goes in front of the content and the style sheet after it, and the
			// combined text is logged at level 10000.
			content = baseUrl + content + getStyleSheet(host, referenceDocId);
			LoggingFW.log(10000, this, content);
		} else
			content = removeFormatting(content);
		
		
		return content;
	}


	/**
	 * Builds the style sheet part for the given host, using the editor CSS file when it exists
	 * @param host
	 * @param refDocSrp
	 * @return the style sheet part
	 */
	protected String getStyleSheet(String host, String refDocSrp){
		if (host == null || host.trim().length()==0) return StringDecoder.decode("");
		
		File cssFname = new EditorCSS().getCssFileName(request);
		String css = "";
		// A missing file or a read error leaves css empty, so the wrapper text around it is still
		// produced.
		if ( cssFname.exists()){
			try {
				css = FileUtil.readFile(cssFname);
			} catch (IOException e ) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				css = "";
			}
		}

		css = StringDecoder.decode("") + css + StringDecoder.decode("");
		StringBuilder sbCss = new StringBuilder();
		sbCss.append(css);

		StringBuilder sb = new StringBuilder();
		sb.append(cssLinkPrefix).append(sbCss.toString()).append(StringDecoder.decode("")).append(cssLinkSuffix);
		return sb.toString();
	}

	
	protected String getBaseUrl(String host){
		if (host==null||host.trim().length()==0) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode("")).append(host).append(StringDecoder.decode("")).append("");
		return sb.toString();
	}
	
	
	
	protected void sendXml(String message){		
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outform = this.response.getOutputStream();
			// The writer is only flushed once the message is written; a failing stream is logged
			// and nothing else is sent.
			PrintWriter pw = new PrintWriter(outform);
			sendXml (pw, message);
			pw.flush();
		} catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage());
		}		
	}
	
	
	protected void sendXml(PrintWriter pw, String message){
		LoggingFW.log(10000, this, StringDecoder.decode("") + message);
		pw.println(StringDecoder.decode(""));
		pw.println("");
		pw.println(StringDecoder.decode(""));
		pw.println(StringDecoder.decode("") + message + StringDecoder.decode(""));
		pw.println(StringDecoder.decode(""));
	}
	
	
	
	public static String removeFormatting(String content){
		int posBodyStart = content.indexOf("");
		int posBodyEnd = content.indexOf("") + htmlWrapperEnd.length();
		
		// If the start marker is at position 0 or absent and the end marker is found, everything
		// up to the end marker is dropped. If the start marker is further in, only the text from
		// it through the end marker is cut. The same check runs again below, so at most two blocks
		// are removed.
		if (posBodyStart<=0 && posBodyEnd>htmlWrapperEnd.length()){
			content = content.substring(posBodyEnd);			
		} else if (posBodyStart>0 && posBodyEnd>htmlWrapperEnd.length()+2){
			content = content.substring(0, posBodyStart) + content.substring(posBodyEnd);
		}
		
		posBodyStart = content.indexOf("");
		posBodyEnd = content.indexOf("") + htmlWrapperEnd.length();
		
		if (posBodyStart<=0 && posBodyEnd>htmlWrapperEnd.length()){
			content = content.substring(posBodyEnd);
		} else if (posBodyStart>0 && posBodyEnd>htmlWrapperEnd.length()+2){
			content = content.substring(0, posBodyStart) + content.substring(posBodyEnd);
		}

		
		return content;
	}
	
	
	/**
	 * Picks one of two prefixes by whether the lowercased protocol starts with a given value, then
	 * appends a separator and a request header value; a missing header appends the text null.
	 */
	protected String getHostName(){
		String protocol = request.getProtocol().toLowerCase();
		String serverSocket = "";
		if (protocol.startsWith(StringDecoder.decode(""))){
			serverSocket = StringDecoder.decode("");
		} else {
			serverSocket = StringDecoder.decode("");
		}
		serverSocket = serverSocket + StringDecoder.decode("") + this.request.getHeader(StringDecoder.decode(""));

		return serverSocket;
	}



}
