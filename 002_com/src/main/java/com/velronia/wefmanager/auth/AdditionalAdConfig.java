/*
 * Keeps a list of ConnectionRecord entries in memory and mirrors it to an XML file in the server
 * home directory. loadEntries clears the list and refills it from the file, building one
 * ConnectionRecord from each element child of the root. addEntry appends to the list and then
 * rewrites the whole file through saveEntries. Because the save builds the document from the
 * in-memory list alone, loadEntries should run before addEntry, or the earlier file contents are
 * replaced by only the entries added since.
 */
package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class manages the XML file used to save info about additional
 * domains (AD). Each entry is kept in a ConnectionRecord object.
 *
 */
public class AdditionalAdConfig extends XmlConfigBase
{
	private static final String AD_HOST_TAG = "adHost";
	private static final String RDN_ATTR_TAG = "rdnattr";
	private static final String AD_DOMAIN_TAG = "adDomain";
	private static final String ADDITIONAL_AD_TAG = "AdditionalAD";
	private static final String BASE_DN_TAG = "baseDN";
	/**
	 * Shared by load and save. loadEntries returns this same list object, so callers see later
	 * additions and clears.
	 */
	List<ConnectionRecord> entries = new ArrayList<ConnectionRecord>();
	private static final String UO_FILTER_TAG = "uofilter";
	private static final String UN_ATTR_TAG = "unattr";
	private static final String LDAP_TYPE_TAG = "ldapType";
	private static final String MEMBER_OF_TAG = "memberOf";
	private static final String FILE_NAME = "AdditionalAD.xml";

	static File configFile()
	{
		return new File( ServerConfig.getInstance().getHomeDirectoryPath(), FILE_NAME );
	}


	public void addEntry( ConnectionRecord cr )
	{
		entries.add( cr );
		saveEntries();
	}

	public List<ConnectionRecord> loadEntries()
	{
		entries.clear();
		// A missing file or a failed parse gives an empty list, never null.
		if ( configExists() == false )
			return entries;

		if ( loadDocument( configFile() ) == false )
			return entries;

		Element root = findElement( StringDecoder.decode( "" ), 2 );
		NodeList nl = root.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ )
		{
			Node record = nl.item( i );
			// Text and comment nodes between records are skipped, so only element children become
			// entries.
			if ( record.getNodeType() == Node.ELEMENT_NODE )
			{
				ConnectionRecord cr = new ConnectionRecord();
				cr.status = getChildText( record, AD_DOMAIN_TAG );
				cr.id = getChildText( record, AD_HOST_TAG );
				cr.domain = getChildText( record, BASE_DN_TAG );
				cr.port = getChildText( record, MEMBER_OF_TAG ); // Member of
				cr.path = getChildText( record, LDAP_TYPE_TAG ); // LDAP type
				cr.hostName = getChildText( record, UO_FILTER_TAG );
				cr.userName = getChildText( record, UN_ATTR_TAG );
				cr.label = getChildText( record, RDN_ATTR_TAG );
				entries.add( cr );
				LoggingFW.log( 10000, ADDITIONAL_AD_TAG,
						new StringBuilder( StringDecoder.decode( "" ) ).append( cr.toString() ).toString() );
			}
		}
		return entries;
	}


	private void saveEntries()
	{
		document = createDocument();
		Element root = document.createElement( StringDecoder.decode( "" ) );
		document.appendChild( root );
		// Records are placed under an intermediate element, and that element is added to the root
		// after the loop rather than each record going directly under the root.
		Node nl = document.createElement( StringDecoder.decode( "" ) );
		for ( int i = 0; i < entries.size(); i++ )
		{
			Element element = document.createElement( StringDecoder.decode( "" ) );
			addChildElement( element, AD_DOMAIN_TAG, entries.get( i ).status );
			addChildElement( element, AD_HOST_TAG, entries.get( i ).id );
			addChildElement( element, BASE_DN_TAG, entries.get( i ).domain );
			// A null port is written as an empty string. The other values are passed on as they
			// are.
			addChildElement( element, MEMBER_OF_TAG, entries.get( i ).port == null ? "" : entries.get( i ).port );
			nl.appendChild( element );
		}
		root.appendChild( nl );
		saveDocument( configFile() );

	}


	public static boolean configExists()
	{
		return configFile().exists();
	}
}
