/*
 * Holds the two drive roots chosen for bare-metal backup and turns them into a script file under a
 * subfolder of the client's data directory. writeKeyFile names the script from the first character
 * of each key and returns an existing file unchanged. Otherwise it makes sure the template key
 * file is present, downloading it through ResolvingConnector if needed, substitutes drive prefixes
 * and an environment-dependent value, and writes the result.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.ResolvingConnector;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class BareMetalSettings {
	
	private String firstKey;
	private String secondKey;
	public static final String EMPTY_VALUE = "";
	
	public void setFirstKey(String firstKey ) {
		this.firstKey = firstKey;
	}

	/**
	 * Reads the key file into the string and creates a new file with
	 * required substitutions. 
	 * 
	 * @throws VelroniaException if unable to write the script file
	 */
	public File writeKeyFile() throws VelroniaException {
		
		// Both keys must be non-null and non-empty; otherwise no file is touched.
		if( this.firstKey == null || this.firstKey.isEmpty() || this.secondKey == null || this.secondKey.isEmpty() ) 
			throw new VelroniaException( StringDecoder.xorDecode(""));
		 
		// Only the first character of each key enters the name, so the pairs "C:\" / "D:\" and
		// "C:\x" / "D:\y" map to the same script file.
		String scriptName  = StringDecoder.xorDecode("" ) + this.firstKey.charAt(0) + StringDecoder.xorDecode("" )+ this.secondKey.charAt(0) + StringDecoder.xorDecode("" );
		File scriptFile = new File( this.getBaseDirectory(), scriptName );
		
		// if the file exists, don't bother preparing another script
		if ( scriptFile.exists() )
			return scriptFile; 
		
		if ( !this.downloadIfMissing())
			throw new VelroniaException( StringDecoder.xorDecode(""));
		
		String content="";
		try {
			content = CommonUtil.readFile( this.getKeyFile() );
		} catch ( IOException e ) {
			throw new VelroniaException( StringDecoder.xorDecode(""));	
		}

		// For "C:\" this gives "C:"; a key shorter than two characters throws
		// StringIndexOutOfBoundsException here.
		String drive2 = this.firstKey.substring(0, 2);	

		Hashtable table = new Hashtable();
		table.put( StringDecoder.xorDecode("" ), this.secondKey.substring(0, 2));
		table.put( StringDecoder.xorDecode(""), drive2) ;
		  
		String useDrve = System.getenv( StringDecoder.xorDecode(""));
		// The single-space value is chosen only when the variable holds at least two characters
		// and does not begin with the first key's prefix, e.g. "D:\Windows" against first key
		// "C:\".
		if ( useDrve != null && useDrve.length() >= 2 && !useDrve.startsWith( drive2 )) {
			table.put( StringDecoder.xorDecode("" ), " ");
		} else {
			table.put( StringDecoder.xorDecode("" ), StringDecoder.xorDecode("" ));
		}
		
		CommonUtil.writeFile( scriptFile, CommonUtil.applyReplacements(content, table) );
		return  scriptFile;	
	}
	
	/**
	 * Returns true at once when the template is already local; otherwise returns true only if the
	 * download reports success and the file then exists. Failures are logged, not thrown.
	 */
	private boolean downloadIfMissing() {
		
		File local = this.getKeyFile();
		if (local.exists()) {
			return true;
		}
		
		ResolvingConnector rc = new ResolvingConnector();
		String redirectUrl = StringDecoder.xorDecode("" );
		try {
			if ( rc.downloadFile(local, redirectUrl)) {
				return local.exists();
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				return false;
			}
		} catch ( IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")  + e.getMessage());
			return false;
		}		
	}

	/**
	 * Creates the folder on first use, so callers can write into the returned path directly.
	 */
	public String getBaseDirectory() {
		File dir = new File( DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode(""));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
	
	public String getFirstKey() {
		return this.firstKey;
	}
	
	private File getKeyFile() {
		return new File(this.getBaseDirectory(), EMPTY_VALUE);
	}

	public String getSecondKey() {
		return this.secondKey;
	}

	public void setSecondKey(String secondKey) {
		this.secondKey = secondKey;
	}
}
