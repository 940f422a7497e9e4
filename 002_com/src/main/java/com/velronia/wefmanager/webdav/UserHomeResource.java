package com.velronia.wefmanager.webdav;

import com.velronia.filelog.AbstractFileEventLogger;
import com.velronia.common.util.logging.DirectoryLogWriter;
import com.velronia.common.util.logging.LogWriter;

import java.io.File;

import unnamed.StringDecoder;

/**
 * File event logger that writes its log through a directory writer rooted at the home directory.
 *
 */
public class UserHomeResource extends AbstractFileEventLogger{
	
	DirectoryLogWriter storage;
	File homeDir;

	{
		// Now get the home directory, which is the main directory
		homeDir = new File(System.getProperty("", StringDecoder.decode("")));
	}	
	
	public File getHomeDir(){
		return homeDir;
	}
	
	@Override
	protected LogWriter getWriter() {
		return storage;
	}

	@Override
	public String getLogName() {
		return StringDecoder.decode("");
	}

	
	public UserHomeResource(){
		storage = new DirectoryLogWriter( homeDir, StringDecoder.decode(""), null);
	}
}
