/*
 * Holds one message body part's location, length, timestamps and response tokens, and reads or
 * streams its content. When a ResourceLoader is set, readContent and openStream pass the path
 * bytes to it as a String key. Without one, readContent reads the path as a local file and
 * openStream returns null. A part flagged by markTemporary has its file removed by
 * deleteIfTemporary, so the path must be set before that call.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BodyPart3 {

	/**
	 * When null, readContent reads straight from the file system and openStream has nothing to
	 * open.
	 */
	protected ResourceLoader provider = null;

	/** For an email attachment, this is the key */	
	protected byte[] path; 
	
	protected long length;
	/**
	 * When set, the path points to a temporary file that is removed by deleteIfTemporary.
	 */
	protected boolean temporary=false;
	protected long timestamp;
	protected long modified;

	/**
	 * Tokens are needed when responding back with body parts
	 */
	protected List<String> tokens;
	
	
	/**
	 * Appends a decoded prefix, the token and a space for each token, then trims, so there is no
	 * trailing blank. A null list gives an empty string.
	 */
	public String joinTokens () {
		StringBuffer buff = new StringBuffer();
		if (tokens != null)
			for (int i = 0; i < tokens.size(); i++) {
				String token = tokens.get(i);
				buff.append(StringDecoder.decode("") + token + " ");
			}
		return buff.toString().trim();
	}
	
	public long getModified() {
		return modified;
	}
	
	/** 
	 * Reads the whole content into memory.
	 * @return the byte contents of this attachment*/
	public byte[] readContent () {
		
		// Stays null if loading fails, because every exception is logged and swallowed; callers
		// must check for null.
		byte[] content = null;

		try {
			if (provider != null) {
				LoggingFW.log (10000, this, StringDecoder.decode(""));
				// The loaded length is logged only when the loader returns data.
				content = provider.readResourceBytes(new String (path));
				if (content != null)
					LoggingFW.log (10000, this, StringDecoder.decode("") + content.length);
			} else {
				String file = new String (path);
				LoggingFW.log (10000, this, StringDecoder.decode("") + file);
				content = TGlob.readFileToBytes(file);
			}
		} catch (IOException e) {
			LoggingFW.log (40000, this, e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log (40000, this, e.getMessage(), e);
		}
		
		return content;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Even though readContent can fall back to a file, this returns null whenever no loader is
	 * set.
	 */
	public InputStream openStream () {
		if (provider != null)
			return provider.openResource (new String(this.path));
		else
			return null;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public long getLength() {
		return length;
	}

	public void setTokens(List<String> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Does nothing unless markTemporary was called, and ignores the result of delete.
	 */
	public void deleteIfTemporary() {
		if (temporary) {
			File file = new File (new String(this.path));
			if (file.exists())
				file.delete();
		}
	}

	public void setPath(byte[] path) {
		this.path = path;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void markTemporary() {
		this.temporary = true;
	}
	
	public void setProvider(ResourceLoader provider) {
		this.provider = provider;
	}
	
}
