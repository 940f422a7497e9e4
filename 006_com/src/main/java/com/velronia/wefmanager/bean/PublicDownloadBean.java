/*
 * Describes one downloadable file or folder for a public download page. The constructor checks
 * that folderPk belongs to userLogin, then copies name, size, type and modification time from the
 * File. It also builds an anchor: folders are addressed by folderIndex and their URL-encoded name,
 * and files by a Base64, URL-encoded path relative to the shared folder. getAnchorTag combines
 * that anchor with the HTML-escaped name.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Base64Codec;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class PublicDownloadBean {

	private String fileName;        /// name of an entry that can be downloaded
	/**
	 * Holds display text from FileUtils.formatSize, not a byte count. getFileSize hides it for
	 * folders.
	 */
	private String fileSize;        /// bytes displayable format
	private long lastModified;
	private boolean folder; // true when a folder is to be downloaded
	private String anchor;
	
	public void setFolder(boolean folder) {
	    this.folder = folder;
	}
	
	public void setFileName(String name) {
		this.fileName = name;
	}
	
	public String getFileSize() {
	    if (folder) {
	        return "Folder";
	    } else {
	        return fileSize;
	    }
	}
	
	public boolean isFolder() {
		return folder;
	}
	
	/**
	 * Throws InvalidInputException before touching the File when the folder lookup returns null. A
	 * bean is therefore only ever built for a folder resolved against that user.
	 */
	public PublicDownloadBean(HttpServletRequest req, File f, String folderPk, int folderIndex, String userLogin) throws InvalidInputException {
	    // Make sure there is such a file handle and that it belongs to the requested user
	    FolderHolder fh = UserManager.getInstance().fetchFolderByPk(folderPk, userLogin);
	    if (fh == null) {
	        throw new InvalidInputException(StringDecoder.decode(""));
	    }

	    fileName = f.getName();
	    fileSize = FileUtils.formatSize(f.length());
	    folder = f.isDirectory();
	    lastModified = f.lastModified();
	    if (folder) {
	        // The name is URL-encoded separately so characters like spaces or ampersands in it
	        // cannot break the link.
	        anchor = StringDecoder.decode("") + folderIndex + StringDecoder.decode("") + urlEncodeName(fileName) + StringDecoder.decode("");
	    } else {
	        String link = f.getAbsolutePath();
	        // Cuts the shared folder's root off the absolute path and puts folderPk in its place.
	        // Example: root /data/share, file /data/share/a/b.txt and pk 7 give 7/a/b.txt. A path
	        // shorter than the root makes substring throw StringIndexOutOfBoundsException.
	        link = folderPk + link.substring(fh.getPath().length());
            
	        
	        // Encode the link
	        link = new String(Base64Codec.encode(link.getBytes(Charset.forName("UTF-8"))));
	        // Base64 output can contain +, / and =, which have meaning in URLs, so it is
	        // URL-encoded. On failure the raw Base64 text is kept.
	        try {
                link = URLEncoder.encode(link, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                // Do nothing
            }
	        anchor = StringDecoder.decode("") + link;
	    }
	}

	/**
	 * Returns null or empty names unchanged instead of encoding them.
	 */
	private String urlEncodeName(String name) {
	    if (name == null || name.length() == 0) {
	        return name;
	    }
	    try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
	    return name;
	}

	public String getAnchorTag() {
		// Only the visible name is HTML-escaped; the anchor is inserted as built.
		return StringDecoder.decode("") + anchor + StringDecoder.decode("") + StringEscapeUtils.escapeHtml(fileName)
				+ StringDecoder.decode("");
	}
	
	/**
	 * Callers choose escaping: true for HTML output, false for the raw name.
	 */
	public String getFileName(boolean htmlEscape) {
	    if (htmlEscape) {
	        return StringEscapeUtils.escapeHtml(fileName);
	    } else {
	        return fileName;
	    }
	}
	
	public String getFileDate() { 
		return FileUtils.formatDateTime(lastModified);  
	} 
	
	public String getAnchor() {
		return anchor;
	}

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
