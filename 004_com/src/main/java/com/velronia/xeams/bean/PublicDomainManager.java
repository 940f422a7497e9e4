/*
 * Singleton list of public domains stored in a file in the configuration directory. FileBackedList
 * does the reading and writing. This subclass supplies the file location, a description block and
 * the default data.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.FileBackedList;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>
 * Manages the file-backed list of public domains.
 * </p>
 * 
 *
 */
public class PublicDomainManager extends FileBackedList {

	private static PublicDomainManager instance = null;
	
	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static PublicDomainManager getInstance(){
		if(instance == null){
			instance = new PublicDomainManager();
		}
		return instance;
	}
	
	/**
	 * Private constructor so that no one outside this class can instantiate this
	 */
	private PublicDomainManager(){
		super(false, false, true);
	}

	@Override
	protected String getFileDescription() {
		
		// Five decoded lines joined by the platform line separator, with no separator after the
		// last line.
		return  new StringBuilder(StringDecoder.decode("")).append(TGlob.LINE_SEP)
				 .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)
				 .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)				 
				 .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)
				 .append(StringDecoder.decode("")).toString();
	}

	@Override
	public File getFile() {
		// The file name is fixed; only the directory comes from AppConfig.
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	@Override
	protected String getDefaultData() {
		// Six decoded entries, each followed by a line separator, so the text also ends with a
		// separator.
		return new StringBuilder().append(StringDecoder.decode("")).append(TGlob.LINE_SEP)
			    .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)	 
			    .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)
			    .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)	 
			    .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)     
			    .append(StringDecoder.decode("")).append(TGlob.LINE_SEP)     
			    .toString();
	}

}
