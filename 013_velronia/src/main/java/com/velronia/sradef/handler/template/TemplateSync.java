package com.velronia.sradef.handler.template;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigReader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.Template;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TemplateSync extends XmlConfigReader {

	/**
	 * Parses the template XML and appends its header, footer, center body and meta data
	 * to the given buffers. The values of the child elements of "resources" are added to the list.
	 */
	public final void loadLayoutParts( String template, StringBuffer newHead, StringBuffer newFoot, StringBuffer newBody, StringBuffer newMetaData, List listOfResourcesToReplace ) {
		if ( !readConfig( TimeFormatter.toStream( template )) ) {
			LoggingFW.log( 40000, this, "Unable to read categories from the primary server.");
		}
		newHead.append( getEmbeddedNodeValue( "header"));		
		newFoot.append( getEmbeddedNodeValue( "footer"));
		newBody.append( getEmbeddedNodeValue( "centerBody"));
		newMetaData.append( getEmbeddedNodeValue( "metaData"));

		Node resourcesNode = goDeepAndGetElementNode( "resources", 3 );
		NodeList nl = resourcesNode.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Node n = nl.item( i );
			if ( n.getNodeType() == Node.ELEMENT_NODE ) {
				listOfResourcesToReplace.add( getEmbeddedNodeValue( n ));
			}
		}// for i
	} // method
	
		
	/**
	 * Get the base URL to sync server. For example this can return:
	 * http://sync.example:82/
	 * Returns null if the core configuration has no information about sync server
	 * @return String
	 */
	public static String getSyncBaseUrl(){
		String serverName = AppConfig.getInstance().getStringValue( "syncServer", "");
		if ( serverName.length() == 0 )// server not defined
			return null;

		String port = AppConfig.getInstance().getStringValue( "syncServerPort", "");
		if ( port.length() > 0 )
			serverName += ":" + port;// add this only if a port is defined
		
		return "http://" + serverName + "/";
	}

	/**
	 * Read the templatelist document from the sync server and add a Template
	 * for every "template" element to the list.
	 */
	public final boolean syncRemoteTemplates( List tl ) {
		String webServiceUrl = "app?operation=wsSiteSync&st=templatelist";
		String xml = null;
		try {
			xml = TimeFormatter.fetchUrl( getSyncBaseUrl() + webServiceUrl );
		} catch ( VelroniaException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return false;
		}	

		if ( !readConfig( TimeFormatter.toStream( xml )) ) {
			LoggingFW.log( 40000, this, "Unable to read categories from the primary server.");
			return false;
		}

		NodeList nl = document.getDocumentElement().getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ){
			Node n = nl.item( i );
			if ( n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals( "template")){
				Template template = new Template();
				template.setLocal( false );
				template.setCategory( getEmbeddedNodeValue( n, "category"));
				template.setSubCategory( getEmbeddedNodeValue( n, "subcat"));
				template.setName( getEmbeddedNodeValue( n, "name"));
				template.setDirectory( new File( getEmbeddedNodeValue( n, "dirName")));
				tl.add( template );
				LoggingFW.log( 10000, this, "Loading " + template.getFullName() + " from remote server.");
			}			
		}

		return true;
	}

}
