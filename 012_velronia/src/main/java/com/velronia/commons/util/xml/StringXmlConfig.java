package com.velronia.commons.util.xml;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
/**
 * Config that is read from a string holding the XML data
 */
public final class StringXmlConfig extends XmlConfig {

	public StringXmlConfig( String xmlData ){

		if ( xmlData == null || xmlData.trim().length() == 0)
			return;

		if ( readConfig ( TGlob.strToInputStream( xmlData )) == false){
			LoggingFW.log( 40000, this, "Unable to read the following XML data. \r\n\r\n" + xmlData);
		}

	}

	/**
	 * @return the text value of the named element, or an empty string if nothing is loaded
	 */
	public final String getValue(String name) {

		if ( document == null )
			return "";

		return getEmbeddedNodeValue( name );
	}

	/**
	 * @return true if a document has been loaded
	 */
	public final boolean isLoaded() {

		if ( document == null )
			return false;
		
		return true;
	}
}
