/*
 * Describes one file or folder for a listing, built from a File and a share token. The constructor
 * looks up the shared folder for the token and host, copies the name, size, type and modification
 * time from the file, and builds an href. Folders link by the current depth and their URL-encoded
 * name. Files link by their path below the share root, which is Base64-encoded and then
 * URL-encoded. toHtmlLink and getDisplayName escape the name for HTML.
 */
package com.velronia.wefmanager.branding;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class FileEntry2 {
	
	private String name;
	private String size;
	private String href;		// Field that holds the href
	private boolean directory;
	private long lastModified;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Throws before any field is set when no shared folder matches the token and host, so no
	 * half-built entry exists.
	 */
	public FileEntry2(HttpServletRequest req, File file, String token, int currentDepth, String host) throws AppCheckedException {
		
		FileInfo fi = LicenseCatalog.getInstance().getSharedFolder(token, host); 

		if( fi == null) {
			throw new AppCheckedException(unnamed.b.g(""));
		}
		
		this.name = file.getName();
		this.size = FileUtils.formatSize(file.length());
		this.directory = file.isDirectory();
		this.lastModified = file.lastModified();
		
		if( this.directory) {
			this.href = unnamed.b.g("")+currentDepth+unnamed.b.g("")+encodeName(name)+unnamed.b.g("");
		}
		else {
			String absolutePath = file.getAbsolutePath();
			// The file's absolute path must begin with the shared folder's root. The root's length
			// is cut off and the token is put in front: root /data/share, file /data/share/a.txt
			// and token T give T/a.txt.
			String fullPath = token + absolutePath.substring( fi.getRoot().length());
			// Encoding the UTF-8 bytes keeps any character in the name intact. The URL encoding
			// that follows escapes anything in the encoded text that would break a query value.
			String path = new String(Base64Files.encodeBase64(fullPath.getBytes( Charset.forName("UTF-8"))));
			try {
			path = URLEncoder.encode( path, "UTF-8");
			}catch( UnsupportedEncodingException useex) {
			}
			this.href = unnamed.b.g("")+ path;
		}
	}
	
	public boolean isDirectory() {
		return directory;
	}

	public String getHref() {
		return this.href;
	}

	/**
	 * Null and empty names are returned as given; otherwise the name is URL-encoded as UTF-8, and
	 * the raw name is the fallback.
	 */
	private String encodeName(String s) {
		
		if( s == null || s.length() == 0) {
			return s;
		}
		
		try {
			return URLEncoder.encode( s, "UTF-8");
		}catch( UnsupportedEncodingException uex) {
		}
		return s;
	}

	public String getModifiedText() {
		return FileUtils.formatDate(this.lastModified);
	}

	/**
	 * Folders show a fixed word here, although the constructor still computed a size from
	 * file.length().
	 */
	public String getDisplaySize() {
		if( this.directory) {
			return "Folder";
		}
		return this.size;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public String toHtmlLink() {
		return unnamed.b.g("")+href+unnamed.b.g("")+StringEscapeUtils.escapeHtml( name)+unnamed.b.g("");
	}
	
	/**
	 * Pass true when the name goes into HTML, so characters such as < and & are escaped.
	 */
	public String getDisplayName(boolean ed) {
		if( ed) {
			return StringEscapeUtils.escapeHtml( name);
		}
		return name;
	}
}
