/*
 * Copies the files listed in a manifest, one per line, into a site directory. For entries marked
 * as overwritable, it then fills in values from a properties file in that directory in the HTML
 * attributes of the copied file. installAllSites walks a SiteList cursor and installs each site's
 * directory in turn.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.PropertyReplacer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class SiteInstaller {
	
	/**
	 * Copies when the target is missing, or when it exists and overWrite is true; an existing
	 * target with overWrite false is left as it is.
	 */
	protected void copyFile( File source, File target, boolean overWrite ) throws IOException {
		if(	target.exists() && overWrite ) 	{
			CommonUtil.copyFile(source, target);
			return;
		}	
		if( ! target.exists() ) {
			CommonUtil.copyFile(source, target);
		}
	}
	
	protected void installDirectory( String dir ) throws IOException {
		String destDir =  dir ;
		if( !destDir.endsWith( "" ) ) {
			destDir += "";
		}
		String sourceDir = "";
		destDir = StringDecoder.xorDecode("") + destDir;
		File f = new File( destDir );
		// mkdirs creates any missing parent folders as well.
		if( ! f.exists() ) f.mkdirs();
		List<String> list = new ArrayList<String>( 20 );
		CommonUtil.readLines( list, new File( StringDecoder.xorDecode("") ) );
		Properties props = null;
		File propertyFile = new File( destDir, StringDecoder.xorDecode("") );
		if( propertyFile.exists() ) {
			props = CommonUtil.loadProperties( propertyFile );
		}
	    for (int i = 0; i < list.size(); i++) {
	    	TokenHolder df = new TokenHolder( list.get(i), "" );
			// Only lines that split into exactly three tokens are used: source name, target name
			// relative to destDir, and an overwrite flag. Other lines are skipped.
			if( df.getTokenCount() == 3 ) {
				File target = new File( destDir + df.getTokenAt(1) );
				// Boolean.parseBoolean gives true only for "true", ignoring case, so any other
				// flag text means no overwrite.
				copyFile( new File(sourceDir + df.getTokenAt(0) ), target, Boolean.parseBoolean(df.getTokenAt(2)) );
				// Replacement runs only for overwrite entries and only when the properties file
				// was found; an IOException is logged and the loop continues.
				if( props != null && Boolean.parseBoolean(df.getTokenAt(2))) {
					PropertyReplacer replacer = new PropertyReplacer();
					try {
						replacer.replaceInHtmlAttributes(target, props);
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.xorDecode("") + target.getAbsolutePath() + StringDecoder.xorDecode("") + e.getMessage() );
					}
				}
			}
		}
	}

	public void installSite( ExSITE site ) throws IOException {
		installDirectory( site.getDIRNAME() );
	}
	
	/**
	 * The size is read once, and each pass takes current() and then advances with next(), so the
	 * sites come from the cursor's position at the time of the call.
	 */
	public void installAllSites( SiteList loader ) throws IOException {
	    ExSITE site;
	    int count = loader.size();
	    for (int i = 0; i < count; i++) {
	    	site = loader.current();
	        installSite( site );
	        LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + site.getDIRNAME() );
	        loader.next();
	    }
	}
}
