package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class converts HTML content to a format that can be inserted into an external web site.
 */
public class ClientScriptConverter extends BaseRequestHandler {

	private static final String pageMarker 		= "";
	private static final String rubyStartMarker	= "";
	private static final String rubyEndMarker 	= "";
	private static final String htmlBeginTag 	= "";
	private static final String htmlEndTag 		= "";

	/**
	 * This method constructs the site name for the web site that is currently being served
	 * from a prefix chosen by the request protocol and a request header.
	 */
	protected String getHostName () {
		String protocol = request.getProtocol().toLowerCase();
		String protPrefix = null;
		if ( protocol.startsWith(StringDecoder.decode("")) ) {
			protPrefix = StringDecoder.decode("");
		} else {
			protPrefix = StringDecoder.decode("");
		}
		String hostName = protPrefix + StringDecoder.decode("") + request.getHeader(StringDecoder.decode(""));
		return hostName;
	}

	/**
	 * This method returns the content merged with the markers. The data that is returned by the method is what can be included in an external web site.
	 */
	protected String formatData (HttpServletRequest req, boolean inline, String content, String siteName) {
		String headerValue = req.getHeader(StringDecoder.decode(""));
		// the content is only formatted for requests whose header matches
		if ( headerValue==null )
			return content;
		else if ( headerValue.toLowerCase().indexOf(StringDecoder.decode("")) < 1 && headerValue.toLowerCase().indexOf(StringDecoder.decode("")) < 1 )
			return content;
		else {
			if ( inline ) {
				String ret = getHostName();
				ret = getBaseUrl(ret) + content + getStyleSheet(ret, siteName);
				LoggingFW.log(10000, this, ret);
				return ret;
			} else {
				return removeFormatting(content);
			}
		}
	}

	/**
	 * This method produces the text being returned by this API without the marked sections.
	 */
	public static String removeFormatting (String content) {
		// Firstly, remove the first marked section
		int stylePos = content.indexOf(pageMarker);
		int styleEndPos = content.indexOf(pageMarker) + pageMarker.length();
		String tmp = content;
		if ( (stylePos <= 0) && (styleEndPos > pageMarker.length ()) ) {
			tmp = content.substring(styleEndPos);
		} else if ( (stylePos > 0) && (styleEndPos > pageMarker.length() + 2) ) {
			tmp = content.substring(0, stylePos);
			tmp += content.substring(styleEndPos);
		}
		// Now remove the second marked section
		stylePos = tmp.indexOf(rubyStartMarker);
		styleEndPos = tmp.indexOf(rubyEndMarker) + rubyEndMarker.length();
		if ( (stylePos <= 0) && (styleEndPos > rubyEndMarker.length ()) ) {
			tmp = tmp.substring(styleEndPos);
		} else if ( (stylePos > 0) && (styleEndPos > rubyEndMarker.length() + 2) ) {
			tmp = tmp.substring(0, stylePos) + tmp.substring(styleEndPos);
		}
		return tmp;
	}

	/**
	 * This method sends out the XML data.
	 */
	protected void sendXml(String content) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream out = response.getOutputStream ();
			PrintWriter wtr = new PrintWriter ( out );
			sendXml (wtr, content);
			wtr.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * This is the implementation of the method defined in the base class.
	 * @see BaseRequestHandler#handle()
	 */
	@Override
	public boolean handle() {

		String inline = request.getParameter(StringDecoder.decode(""));
		String content = request.getParameter(StringDecoder.decode(""));
		String siteName = request.getParameter(StringDecoder.decode(""));
		if ( (siteName != null) && (inline != null) && (content != null) ) {
			if ( siteName.equalsIgnoreCase(StringDecoder.decode("")) ) {
				siteName = "";
			}
			String xml = formatData(request, inline.equals(StringDecoder.decode("")), content, siteName);
			sendXml(xml);
		} else {
			sendXml(StringDecoder.decode(""));
		}
		return true;
	}

	/**
	 * This method constructs and returns a string representation of the base url.
	 * 
	 * @param hostName Request hostname
	 * @return Base url
	 */
	protected String getBaseUrl(String hostName) {
		String baseUrl = "";
		if ( !(hostName==null || hostName.trim().length()==0) ) {
			baseUrl = StringDecoder.decode("") + hostName + StringDecoder.decode("") + rubyStartMarker + rubyEndMarker;
		}
		return baseUrl;
	}

	/**
	 * This method sends out the content to PrintWriter in XML format.
	 *
	 * @param wtr Writer
	 * @param content Content to send.
	 */
	protected void sendXml(PrintWriter wtr, String content) {
		LoggingFW.log(10000, this, StringDecoder.decode("") + content);
		wtr.println(StringDecoder.decode(""));
		wtr.println(htmlBeginTag);
		wtr.println(StringDecoder.decode(""));
		wtr.println(StringDecoder.decode("") + content + StringDecoder.decode(""));
		wtr.println(StringDecoder.decode(""));
	}

	/*
	 * This method returns the contents of the stylesheet (CSS) file wrapped in markers.
	 * Without a host name a fixed string is returned instead.
	 */
	protected String getStyleSheet(String hostName, String siteUrl) {
		if ( hostName==null || hostName.trim().length()==0 ) {
			return StringDecoder.decode("");
		}
		// Resolve the stylesheet (CSS) file to be used
		File cssFile = new EditorCSS().getCssFileName(request);

		// Read the content of CSS file in to this buffer
		String contents = "";
		if ( cssFile.exists() ) {
			try {
				contents = FileUtils.readFile(cssFile); 
			} catch (IOException e) {
				contents = "";
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		contents = StringDecoder.decode("") + contents + StringDecoder.decode("");
		contents = rubyStartMarker + contents + StringDecoder.decode("") + rubyEndMarker;
		return contents;
	}
}
