/*
 * Provides a shared, file-backed list of strings stored under the config directory, whose default
 * content is two decoded entries joined by CRLF.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.util.FileBackedStringList;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import unnamed.StringDecoder;

public class IgnoredFileList extends FileBackedStringList{

	private static IgnoredFileList me = null;
	private static final String LOG_NAME = "IngoredFiles";

	
	public IgnoredFileList(){
		super(false, false, true);
	}

	@Override
	protected File getFile(){
		return new File ("config", StringDecoder.d( "" ));
	}
	
	@Override
	protected String getFileDescription(){
		return StringDecoder.d( "" );
	}
	
	@Override
	protected String getDefaultData(){
		return (StringDecoder.d( "" ) + "\r\n" + StringDecoder.d( "" ));
	}
	

	
	public static IgnoredFileList getInstance(){
		
		if (me == null)
			me = new IgnoredFileList();

		return (me);
	}


	@Override
	public boolean containsValue(String value){
		
		// When the system property hide.dot.files.in.access.log, or its decoded default, equals
		// the decoded switch value, non-null values with the decoded prefix are logged at level
		// 10000 and reported absent without consulting the list.
		if (System.getProperty("hide.dot.files.in.access.log", StringDecoder.d( "" )).equals(StringDecoder.d(""))){
			
			if (value != null && value.startsWith(StringDecoder.d( "" ))){
				LoggingFW.log(10000, LOG_NAME, StringDecoder.d( "" ) + value);
				return(false);
			}
		}
		
		return (super.containsValue(value));
	}

}
