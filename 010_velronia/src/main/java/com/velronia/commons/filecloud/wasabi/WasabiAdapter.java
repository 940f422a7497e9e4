/*
 * Keeps a local XML file of region entries up to date and loads it into a key-to-value map.
 * fetchRegions downloads the file again over HTTP when it is more than 10 days old. It then parses
 * the file with the XmlConfigFile helpers inherited from the base class. readXML and
 * readXMLfrontend each find one element and copy each of its element children into the caller's
 * map. Failures are logged, not thrown, so callers see only an empty map or a false result.
 */
package com.velronia.commons.filecloud.wasabi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class WasabiAdapter extends XmlConfigFile {

	public WasabiAdapter() {}
	
	
	/**
	 * A missing file reports lastModified as 0, so the day gap is huge and a download is tried as
	 * well. The method returns a new map on every call. If the download throws, the error is
	 * logged and whatever file already exists is still read.
	 */
	public HashMap<String, String> fetchRegions() {
		HashMap<String, String> regions = new HashMap<String, String>();
		Date today = new Date();
		File toUse = getRegionsFile();
		if ( FileUtil.daysBetween(new Date(toUse.lastModified()), today) > 10 ) {
			try {
				// The file is looked up again only when downloadFile reports success.
				if (downloadFile( StringDecoder.decode(""),  StringDecoder.decode("")))
					toUse = getRegionsFile();
			} catch (IOException e) {
				LoggingFW.log(40000, this,  e.getMessage());
			} 
		}
		// readXML clears and fills the map, so on a parse failure the caller gets back an empty
		// map.
		if ( toUse.exists()) {
			if ( !readXML( regions, toUse))
				LoggingFW.log(  20000, this,  StringDecoder.decode(""));
		} else 
			LoggingFW.log( 40000, this,  StringDecoder.decode(""));
		return regions;
	}
	
	public File getRegionsFile() {
		return new File(  StringDecoder.decode(""));
	}
	
	/**
	 * Calls fetchRegions first, and discards its result map, only to make sure the file exists.
	 * This method then parses the file itself into the caller's map.
	 */
	public boolean readXMLfrontend( HashMap<String, String> regions) {
		File file = getRegionsFile();
		if ( !file.exists())
			fetchRegions();
		if ( !file.exists())
			return false;
		if ( !readConfigFile( file))
			return false;
		regions.clear();
		// The map is already cleared at this point, so a null node returns false with the map left
		// empty.
		Node node = goDeepAndGetElementNode(  StringDecoder.decode(""), 2);
        if ( node != null ) {
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node sub = childNodes.item(i);
                // Only element children are used, so whitespace text and comment nodes between
                // elements are skipped. A repeated key overwrites the earlier entry.
                if ( sub.getNodeType() == Node.ELEMENT_NODE)
                	regions.put(  getEmbeddedNodeValue ( sub, ""),  getEmbeddedNodeValue ( sub, ""));
            }
		} else 
			return false;
		return true;
	}
	
	/**
	 * Does the same parse on a given file, without fetching anything. Returns false when the file
	 * is missing, cannot be read, or lacks the expected element.
	 */
	public boolean readXML( HashMap<String, String> regions, File file) {
		if ( !file.exists())
			return false;
		if ( !readConfigFile( file))
			return false;
		regions.clear();
		Node node = goDeepAndGetElementNode(  StringDecoder.decode(""), 2);
		if ( node != null ) {
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node sub = childNodes.item(i);
				if ( sub.getNodeType() == Node.ELEMENT_NODE)
					regions.put(  getEmbeddedNodeValue ( sub, ""),  getEmbeddedNodeValue ( sub,  StringDecoder.decode("")));
			}
		} else
			return false;
		return true;
	}
	
	/**
	 * toDesc is used as the parent directory of the written file. A bad address throws
	 * MalformedURLException, which is an IOException. A write failure is only logged, so true
	 * means just that the server answered 200.
	 */
	public boolean downloadFile( String fromUrl, String toDesc) throws IOException {
		URL url = new URL(fromUrl);
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		int responseCode = huc.getResponseCode();
		File file = new File( toDesc,  StringDecoder.decode(""));
		if ( responseCode == HttpURLConnection.HTTP_OK) {
			try {
				FileUtil.writeFile( file,  FileUtil.readUrl ( fromUrl, 5000));
			} catch ( VelroniaException ex) {
				LoggingFW.log(  40000, this, ex.getMessage());
			}
			return true;
		} else {
			LoggingFW.log( 40000, this,    StringDecoder.decode("") + responseCode);
			return false;
		}
	}

}
