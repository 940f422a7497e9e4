/*
 * Describes one file or folder entry in a public download listing, built from a File and a public
 * link. The constructor first checks that fetchFolderByPk finds a folder for the link and login,
 * and throws InvalidInputException if it does not. It then copies the name, formatted size,
 * directory flag and modification time, and builds an anchor string. For a folder the anchor
 * carries the folder id and the URL-encoded name. For a file it carries a Base64 then URL-encoded
 * form of the link plus the file's path inside the shared folder, and getAnchorTag wraps that
 * anchor around the HTML-escaped name.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class PublicDownloadBean
{
	private String fileName;
	private String fileSize;
	private boolean folder;
	private String anchor;
	private long lastModified;
		
	/**
	 * Folders report the fixed text "Folder" in place of the size formatted at construction.
	 */
	public String getFileSize()
	{
		if ( folder )
			return "Folder";
		
		return fileSize;
	}
	/**
	 * Encoding will change a space to +
	 */
	private String urlEncode( String x )
	{
		// Null and empty input come back unchanged, and if UTF-8 were reported unsupported the raw
		// text is returned unencoded.
		if ( x == null || x.length() == 0 )
			return x;
		try {
			return URLEncoder.encode( x, "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			return x;
		}	
	}
	public void setFileSize( String fileSize )
	{
		this.fileSize = fileSize;
	}

	public void setFolder( boolean folder )
	{
		this.folder = folder;
	} 

	
	public String getAnchor(){
		return anchor;
	}

	public String getFileDate()
	{
		return FileUtil.formatDate( lastModified );
	}
	
	public boolean isFolder()
	{
		return folder;
	}
	
	/**
	 * Pass true for text placed into HTML and false for the raw name.
	 */
	public String getFileName(boolean escape)
	{
		if ( escape )
			return StringEscapeUtils.escapeHtml( fileName );
		else
			return fileName;
	}
	/**
	 * This is what a user clicks on; the file name is HTML-escaped.
	 */
	public String getAnchorTag()
	{
		return StringDecoder.decode("") + anchor + StringDecoder.decode("") + StringEscapeUtils.escapeHtml( fileName )  + StringDecoder.decode("");
	}
	
	public PublicDownloadBean( HttpServletRequest request, File file, String publicLink, int folderId, String userLogin )
	throws InvalidInputException
	{
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk( publicLink, userLogin );

		if ( folder == null )
			throw new InvalidInputException( StringDecoder.decode("") );
		
		this.fileName = file.getName();
		this.fileSize = FileUtil.formatSize( file.length() );
		this.folder = file.isDirectory();
		this.lastModified = file.lastModified();
		
		if ( this.folder )
		{
			this.anchor = StringDecoder.decode("") + folderId + StringDecoder.decode("") + urlEncode( fileName ) + StringDecoder.decode("");
		}
		else
		{
			String fqfn = file.getAbsolutePath();
			// The shared folder's path length is cut off the front, so the file's absolute path is
			// taken to start with it; e.g. folder /data/share and file /data/share/a/b.txt leave
			// /a/b.txt.
			int len = folder.getPath().length();
			String longTrunPath = fqfn.substring( len );
			String encryptThis = publicLink + longTrunPath;
			// The bytes are taken as UTF-8 so the result does not depend on the platform charset,
			// and the Base64 text is then URL-encoded because it can contain +, / and =
			// characters.
			String encoded = new String( Base64Util.encode( encryptThis.getBytes(Charset.forName("UTF-8")) ));
			try {
				encoded = URLEncoder.encode(encoded, "UTF-8") ;
			} catch ( UnsupportedEncodingException e ) {}
			this.anchor = StringDecoder.decode("") + encoded;
		}
	}
	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
}
