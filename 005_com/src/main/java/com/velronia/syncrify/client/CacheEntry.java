/*
 * Holds one cache record that can be parsed from a delimited line and formatted back into one.
 * Entries of kind TYPE_FILE or TYPE_ALT carry size, label, path and extra info, and all other
 * kinds carry size, attribute and content. A timestamp set by setContentStamped drives isExpired.
 * copyWithKind clones an entry under another kind and keeps that timestamp, so copying does not
 * refresh expiry.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;

public class CacheEntry {

	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIRECTORY = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_DELETED = 4;	
	public static final int TYPE_MOVED = 5;
	public static final int TYPE_REPLACED = 6;
	
	public static final int TYPE_ALT = 7;
	
	
	/**
	 * Selects the field layout that parseEntry reads and that toString and toBytes write.
	 */
	private int kind;
	/**
	 * In the five-argument constructor this receives the attribute argument, not a size.
	 */
	private int size;
	private int attribute;
	/**
	 * Stays zero until setContentStamped stamps it, so a freshly built entry counts as expired,
	 * since 0 is below now minus 60000.
	 */
	private long timestamp = 0;
	private String content;
	
	private String label;
	private String path;
	private String extraInfo;
	

	public byte[] toBytes() {
		return formatBytes(kind);
	}

	
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public CacheEntry(String line) throws VelroniaException {
		parseEntry(line);
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * With stamp false the old timestamp is kept, so the entry ages as before.
	 */
	public void setContentStamped(String newContent, boolean stamp) {
		content = newContent;
		if (stamp) {
			timestamp = System.currentTimeMillis();
		}
	}
	
	public void setAttribute(int a) {
		attribute = a;
	}

	/**
	 * An entry stamped 61 seconds ago lies below the cutoff and is expired, while one stamped 59
	 * seconds ago is not.
	 */
	public boolean isExpired() {
		
		// if the existing entry is 'too old', it is time to get it 'recycled'
		if (timestamp < System.currentTimeMillis()-60000L) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Label, path and extraInfo stay null, and timestamp stays 0.
	 */
	public CacheEntry(int a, int b, int c, String line) {
		kind = a;
		size = b;
		attribute = c;		
		content = line;
	}
	
	/**
	 * fileName goes to extraInfo, the attribute field stays 0 and content stays null.
	 */
	public CacheEntry(boolean isLargeFile, int attribute, String label, String urlPath, String fileName) {
		kind = isLargeFile ? TYPE_FILE : TYPE_ALT;
		this.label = label;
		this.path = urlPath;
		this.extraInfo = fileName;
		this.size = attribute;
		
	}
	
	public CacheEntry(int a, int b) {
		kind = a;
		size = b;
		attribute = 0;		
		content = "";
	}
	
	/**
	 * The kind is TYPE_DIRECTORY whatever the arguments, with a as size and b as attribute.
	 */
	public CacheEntry(int a, int b, String c) {
		this.kind = TYPE_DIRECTORY;
		this.size = a;
		attribute = b;
		content = c;
	}

	public int getAttribute() {
		return attribute;
	}
	
	@Override
	public String toString() {
		return format(kind);
	}

	public int getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}
	
	private void parseEntry(String line) throws VelroniaException {

		// TYPE(int) 	| SIZE(int) 	| ATTRIBUTE(int) 	| CONTENT
		TokenHolder fields = new TokenHolder(line, "");		 

		// at least four fields are required
		if (fields.getTokenCount() < 4) {
			throw new VelroniaException(unnamed.F.c("")+line);
		}
		
		try { 
			kind = Integer.parseInt(fields.getTokenAt(0));
			
			// Token 0 chooses the layout, and a non-numeric token anywhere in these parses is
			// rethrown below as VelroniaException with the line appended.
			if (kind == TYPE_FILE || kind == TYPE_ALT) {
				size = Integer.parseInt(fields.getTokenAt(1));
				label = fields.getTokenAt(2);
				path = fields.getTokenAt(3);
				extraInfo = fields.getTokenAt(4);
			} else {
				size = Integer.parseInt(fields.getTokenAt(1));
				attribute = Integer.parseInt(fields.getTokenAt(2));
				// Content takes everything after the third token, so it may itself contain
				// delimiters.
				content = fields.getRemainingDataAfter(2);
			}
		} catch (NumberFormatException e) {
			throw new VelroniaException(unnamed.F.c("")+line);
		}
	}
	
	public CacheEntry copyWithKind(int kind) {
		CacheEntry cd = new CacheEntry(kind, size, attribute, content);
		cd.timestamp = this.timestamp;
		cd.extraInfo = this.extraInfo;
		cd.path = this.path;
		cd.label = this.label;
		return cd;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}


	public void setPath(String newUrl) {
		this.path = newUrl;
	}


	/**
	 * The layout follows encodingMethod rather than this entry's own kind, and the file layout
	 * leaves content out entirely. With 700 characters of content, only the first 500 are written.
	 */
	public String format(int encodingMethod) {
		String finalCache = null;
		
		// content is cut to at most 500 characters
		if (content == null) {
			finalCache = "";
		} else if (content.length() > 500) {
			finalCache = content.substring(0, 500);
		} else {
			finalCache = content;
		}

		if (finalCache.length() == 0)  {
			finalCache = "";
		} 
		
		
		if (encodingMethod == TYPE_FILE || encodingMethod == TYPE_ALT) {
			return encodingMethod + "" + size + "" + label+"" + path + "" + extraInfo;				
		}		
		return encodingMethod + "" + size + "" + attribute	+ "" + finalCache;
	}

	public String getLabel() {
		return label;
	}
	
	public byte[] formatBytes(int encodingMethod) {
		// Uses the platform default charset.
		return format(encodingMethod).getBytes();
	}

	public void setLabel(String fileName) {
		this.label = fileName;
	}
	
	public int getKind() {
		return kind;
	}
}
