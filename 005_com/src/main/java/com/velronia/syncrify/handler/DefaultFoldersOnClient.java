/*
 * Lets an authorized user view and change the default client folders for Windows, Mac and Linux,
 * and gives unauthenticated callers the same settings as raw XML. All three values live in one XML
 * file in the static config folder. dealWithIt either streams that file or, when the commit
 * parameter matches, checks and rewrites it before showing the settings page. ensureConfigExists
 * writes an all-empty file first, so readers never meet a missing file. A save reports failure by
 * returning the exception message and success by returning null.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.BreadcrumbHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * This class facilities changes of default folders that client uses.
 */
public class DefaultFoldersOnClient extends SyncrifyHandler {
	
	/**
	 * Each key is used three ways: as the request parameter name, the XML element name in the file
	 * and the request attribute read by the page. Renaming one renames all three.
	 */
	private static final String WINDOWS_KEY="windows";
	private static final String LINUX_KEY = "linux";
	private static final String MAC_KEY = "mac";
	
	private String saveDefaultFolders() {
		String wnd = request.getParameter(WINDOWS_KEY);
		String mac = request.getParameter(MAC_KEY);
		String lnx = request.getParameter(LINUX_KEY);
		// Missing parameters become empty strings, so the joined check and the XML writer never
		// see null. An absent field therefore clears that folder.
		if ( wnd== null) wnd="";
		if ( mac== null) mac="";
		if ( lnx== null) lnx="";
		
		// The three values are checked as one joined string, so a listed character in any of them
		// refuses the whole save. It returns early without writing the file, and dealWithIt shows
		// any non-null result as errorMsg.
		if ( !isSafeFolderValue( wnd + " " + mac + " " + lnx)) return StringDecoder.xorDecode(""); 
		
		return saveFolderConfig( wnd, mac, lnx, getConfigFile());
	}
	
	/*
	 * Just wants to make sure that provided folders don't have 
	 * special characters.
	 */
	private boolean isSafeFolderValue( String folder) {
		// Returns false on the first listed character found. Any other text passes, including an
		// empty string.
		if ( folder.indexOf('>') >= 0) return false;
		if ( folder.indexOf('<') >= 0) return false;
		if ( folder.indexOf('|') >= 0) return false;
		if ( folder.indexOf('[') >= 0) return false;
		if ( folder.indexOf('>') >= 0) return false;
		return true;
	}

	private void showFolderSettings() {
		// make sure file exists
		ensureConfigExists();
		
		// now read the file
		try {
			// Any failure while opening or parsing lands in the catch below, which shows three
			// empty fields instead of an error.
			InputStream is = new BufferedInputStream( new FileInputStream( getConfigFile()));
			ConfigurationAdapter config = new ConfigurationAdapter( is);
			
			// Stored values are HTML-escaped before they reach the JSP, so folder text is shown as
			// text rather than read as markup.
			request.setAttribute( WINDOWS_KEY, StringEscapeUtils.escapeHtml(config.getValueOrEmpty(WINDOWS_KEY)));
			request.setAttribute( MAC_KEY, StringEscapeUtils.escapeHtml(config.getValueOrEmpty( MAC_KEY)));
			request.setAttribute( LINUX_KEY, StringEscapeUtils.escapeHtml(config.getValueOrEmpty( LINUX_KEY)));
			is.close();
		} catch ( Exception e) {
			// If there is any exception, just ignore it.
			request.setAttribute( WINDOWS_KEY, "");
			request.setAttribute( MAC_KEY, "");
			request.setAttribute( LINUX_KEY, "");
			
		}
		
		addBreadcrum(new BreadcrumbHolder(
			StringDecoder.xorDecode(""),
			StringDecoder.xorDecode(""), 
			StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		
		dispatchToJsp( StringDecoder.xorDecode(""));

	}	
	
	
	private String saveFolderConfig( String wnd, String mac, String lnx, File file) {
		try {
			// Each value is written as a CDATA element, and all three keys are written on every
			// save.
			XmlWriter cfgWriter = new XmlWriter( StringDecoder.xorDecode(""));
		
			cfgWriter.addCDataElement(WINDOWS_KEY, wnd);
			cfgWriter.addCDataElement(MAC_KEY, mac);
			cfgWriter.addCDataElement(LINUX_KEY, lnx);
			cfgWriter.savePretty(file);
			
		} catch ( Exception e) {
			// The exception message becomes the user-facing error; the null returned below means
			// success.
			return e.getMessage();
		}
		
		return null;
		
	}	
	
	private void sendConfigXml() {
		String xml=null;
		try {
			ensureConfigExists();
			// FileNotFoundException is a subclass of IOException, so both catch branches end in a
			// 404.
			xml = CommonUtil.readFile( getConfigFile());
			displayXML( xml, "UTF-8");
		} catch (FileNotFoundException e) {
			send404();
		} catch (IOException e) {
			send404();
		}
	}
	
	private void ensureConfigExists() {
		if ( !getConfigFile().exists()) {
			// Empty values for all three keys give later reads a well-formed file instead of a
			// missing one.
			saveFolderConfig( "","", "", getConfigFile());
		}
	}
				
	/**
	 * Handles each request: it either streams the XML or, for an authorized user, optionally saves
	 * and then always shows the settings page.
	 */
	@Override
	protected void dealWithIt() {
		// allow access to this module to unauthenticated users.
		if ( getAuthorizationLevel() == 0 ) {
			// Level 0 callers only get the raw XML and never reach the save path.
			sendConfigXml();
			return;
		}
		
		// authorized mode			
		String commit = null, status = null;
		// A save happens only when commit is present and matches case-insensitively. Either way
		// the page is shown afterwards and reflects what is now on disk.
		commit = request.getParameter( StringDecoder.xorDecode(""));
		if ( commit != null ) {
			if (commit.equalsIgnoreCase( StringDecoder.xorDecode("")) ) {
				status = saveDefaultFolders();
				if ( status != null ) {
					request.setAttribute("errorMsg", status);
				}
			}
		}
		showFolderSettings();
	}
	
	private File getConfigFile() {
		// The file name is fixed, so every method here reads and writes the same file.
		return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}

}
