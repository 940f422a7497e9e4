/*
 * Fetches a properties script from a URL built from the branding default value and the given
 * script name. It checks a status entry and three required entries, then writes only those three
 * to the file at getConfigFilePath. Every failure appends a message to the caller's buffer and
 * returns false.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.OS;

/**
 * Downloads settings from the server and saves selected properties to a property file.
 */

public class ConfigDownloader {

	private final String urlPrefix = BrandingSettings.getInstance().getDefaultValue() + OS.decode("");
	
	/**
	 * @return path of the file the downloaded settings are saved to.
	 */
	public static String getConfigFilePath(){
		return TGlob.unGarber(OS.decode(""));
	}
	
	/**
	 * Downloads settings and saves them to the property file
	 * @param iniScriptName
	 * @param errorPlaceholder
	 * @return
	 */
	public boolean fetchAndSaveSettings( final String iniScriptName, final StringBuffer errorPlaceholder ){
		// Messages are appended to errorPlaceholder and it is never cleared, so a reused buffer
		// keeps its earlier text.
		String iniFetchUrl = urlPrefix + iniScriptName;
		UrlFetcher uf = new UrlFetcher(20000);

    	UrlFetcher n = null;
    	String script = null;

    	try {
			// A failed fetch returns false with a message built around the product name, and the
			// finally block closes the fetcher on both paths.
			script = uf.getContent( iniFetchUrl, true, null );
			
		} catch (VelroniaException e) {
			errorPlaceholder.append( new StringBuilder(OS.decode(""))
					.append(BrandingSettings.getInstance().getProductName())
					.append(OS.decode(""))
					.append( BrandingSettings.getInstance().getProductName() ).append(OS.decode("")).toString() );
			
			return false;
			
		}finally {
			uf.close();
		}

		LoggingFW.log( 10000, this, OS.decode("") +TGlob.LINE_SEP+script);

		try {
			Properties prop = new Properties();
			prop.load( TGlob.strToInputStream( script ) );

			// A missing status entry fails the call. A status equal to a fixed value also fails,
			// and the text of another entry becomes the error.
			String value = prop.getProperty("");
			if (value == null) {
				errorPlaceholder.append(OS.decode(""));
				return false;
			}
			if (value.equals("")) {
				errorPlaceholder.append(prop.getProperty(""));
				return false;
			}

			value = prop.getProperty( OS.decode("") );
			String value2 = prop.getProperty( OS.decode("") );
			String value3 = prop.getProperty( OS.decode("") );

			// All three values must be present, and the first must not start with a fixed prefix,
			// before anything is written.
			if( value == null ||
				value2 == null ||
				value3 == null || 
				value.toLowerCase().startsWith("")){

				errorPlaceholder.append( new StringBuilder(OS.decode(""))
						.append(BrandingSettings.getInstance().getProductName())
						.append(OS.decode("")).toString() );
				return false;
			}

			Properties prop2 = new Properties();
			prop2.put(OS.decode(""), value);
			prop2.put(OS.decode(""), value2);
			prop2.put(OS.decode(""), value3);

			// The file is written with just these three entries; the script's other properties are
			// dropped.
			FileOutputStream fos = new FileOutputStream( getConfigFilePath() );
			prop2.store( fos, new StringBuilder(OS.decode("")).append(BrandingSettings.getInstance().getProductName()).append( "" ).toString() );

			fos.flush();
			fos.close();

		}catch( IOException e ) {
			// An IOException from parsing or writing is logged and also appended to the caller's
			// buffer.
			LoggingFW.log( 30000, this, e.getMessage());
			errorPlaceholder.append( e.getMessage() );
			return false;
		}

		return true;
	}
}
