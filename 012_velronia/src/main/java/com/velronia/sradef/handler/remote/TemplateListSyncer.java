/*
 * Reads template data published by a sync server as XML through the inherited XmlConfig parser.
 * loadFromXml parses a given XML string and appends its header, footer, centerBody and metaData
 * values to caller buffers, plus each resource element's value to a list. fetchTemplateList
 * downloads the template list from the address built by getSyncServerUrl and turns each template
 * element into a Template. Both read nodes from the document that readConfig produces, so parsing
 * must happen before any lookup.
 */
package com.velronia.sradef.handler.remote;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.template.Template;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads template data from the primary server
 *
 */
public final class TemplateListSyncer extends XmlConfig {


	/**
	 * Loads template parts from an xml string of the primary server
	 */
	public final void loadFromXml(
			String    primaryConfig,
			StringBuffer headerBuffer,
			StringBuffer footerBuffer,
			StringBuffer bodyBuffer,
			StringBuffer propertiesBuffer,
			List      resourcesList ) {

		//
		// Parse the xml of the document
		if (readConfig( TGlob.strToInputStream( primaryConfig)) == false) {

			// A parse failure is only logged here; the lookups below still run.
			LoggingFW.log( 40000, this, "Unable to read categories from the primary server.");
		}

		headerBuffer.append( getEmbeddedNodeValue( "header"));
		footerBuffer.append( getEmbeddedNodeValue( "footer"));
		bodyBuffer.append( getEmbeddedNodeValue(  "centerBody"));
		propertiesBuffer.append( getEmbeddedNodeValue(  "metaData"));

		//
		// Load the resources, if any
		Node resourcesElemNode = goDeepAndGetElementNode( "resources", 3);
		NodeList resourceNodes = resourcesElemNode.getChildNodes();
		for (int i = 0; i < resourceNodes.getLength(); i++) {

			Node    child = resourceNodes.item( i);
			// Only element children are kept, so whitespace text nodes between resource tags are
			// skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) continue;
			resourcesList.add(  getEmbeddedNodeValue( child));
		}
	}


	public final boolean fetchTemplateList(List newTemplates) {

		String urlToFetch = "app?operation=wsSiteSync&st=templatelist";
		String response;
		try {

			// A VelroniaException from the fetch is logged and reported as false, leaving
			// newTemplates untouched.
			response = TGlob.fetchUrl( getSyncServerUrl() + urlToFetch);

		}  catch (VelroniaException se) {

			LoggingFW.log( 40000, this, se.getMessage(), se);
			return false;
		}

		if ( readConfig( TGlob.strToInputStream( response)) == false) {

			LoggingFW.log( 40000, this, "Unable to read categories from the primary server.");
			return false;
		}

		NodeList mappings = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < mappings.getLength(); i++) {

			Node mappingNode = mappings.item( i);
			// Only element children named template become Template objects, each filled from its
			// category, subcat, name and dirName sub-elements and not marked for sync.
			if (mappingNode.getNodeType() != Node.ELEMENT_NODE || mappingNode.getNodeName().equals( "template") == false ) continue;
			Template template = new Template();
			template.markForSync( false);
			template.setMainCategory( getEmbeddedNodeValue( mappingNode, "category"));
			template.setSubCategory( getEmbeddedNodeValue( mappingNode, "subcat"));
			template.setTemplateName( getEmbeddedNodeValue( mappingNode, "name"));
			template.setDirectory( new File(getEmbeddedNodeValue( mappingNode, "dirName")));
			newTemplates.add( template);

			LoggingFW.log( 10000, this, "Loading " + template.getTemplateName() + " from remote server.");
		}

		return true;
	}

	/**
	 * Returns the url to access the synchronizing service on the sync server.
	 * This method may return a null
	 * @return
	 */
	static public String getSyncServerUrl () {

		String url  = AppConfig.getInstance().getStringValue( "syncServer", "");
		if ( url.length () == 0) {

			return null;
		}

		String port = AppConfig.getInstance().getStringValue( "syncServerPort", "");
		if ( port.length ()>0) {

			url += ":" + port;
		}

		url = "http://" + url + "/";
		return url;
	}
}
