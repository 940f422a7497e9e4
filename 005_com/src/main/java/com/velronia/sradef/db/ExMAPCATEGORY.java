/*
 * Lets a MAPCATEGORY row act as a ContentItem whose link is built from its short name. A boolean
 * from AppConfig chooses between two link shapes: one built from the short name alone, and one
 * with the StaticConfig controller path in front of it. getAnchorString, getAnchorHref and
 * getShortNameUrl all follow this same switch.
 */
package com.velronia.sradef.db;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.interfaces.ContentItem;
import unnamed.StringDecoder;

import java.sql.Connection;

public class ExMAPCATEGORY extends DaoMAPCATEGORY implements ContentItem 
{
	/**
	 * ExMAPCATEGORY has no field that holds a modification time, so the current time is returned.
	 */
	@Override
	public long getLastModified(){ return System.currentTimeMillis(); }


	@Override
	public String getAnchorString( String alternateText, String pageTitle) {
		StringBuffer sb = new StringBuffer( 512);
		
		if( AppConfig.getInstance().getBooleanValue( StringDecoder.decode("")))
		{
			// The caller's page title and alternate text go into the link as given, around the
			// short name.
			sb.append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode("")).append(pageTitle).append(StringDecoder.decode("")).append(alternateText).append(StringDecoder.decode(""));
		}
		else
		{
			sb.append(StringDecoder.decode("")).append(StaticConfig.getInstance().getControllerPath()).append(StringDecoder.decode("")).append(getSHORTNAME()).append("").append(pageTitle).append(StringDecoder.decode("")).append( alternateText).append(StringDecoder.decode(""));
		}
		return sb.toString();
	}

	public String getAnchorHref()
	{
		if( AppConfig.getInstance().getBooleanValue( StringDecoder.decode("")))
			return getSHORTNAME() + StringDecoder.decode("");
		return StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + getSHORTNAME();
	}



	
	public ExMAPCATEGORY( Connection dbConn) {
		super( dbConn);
	}
	public ExMAPCATEGORY() { }

	@Override
	public String getShortNameUrl() {
		// Delegates to getAnchorHref so that both URL methods build the same link.
		return getAnchorHref();
	}

	
}
