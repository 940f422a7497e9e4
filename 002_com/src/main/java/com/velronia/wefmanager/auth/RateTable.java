/*
 * Finds a double rate by country code and component in an XML file. The file path is resolved once
 * from a branding suffix and cached. Each lookup reloads the file and walks sibling elements from
 * a located start node. It returns the first exact pair match, or -1.
 */
package com.velronia.wefmanager.auth;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.SuffixProvider;
import com.velronia.xml.XmlConfigBase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * Looks up rate values in an XML file.
 */
public class RateTable extends XmlConfigBase {
	
	
	/**
	 * Resolved on the first lookup and reused by later calls.
	 */
	private String cachedPath;
	
	public RateTable() {
		
	}

	/**
	 * Looks up value for specified Country Code and Component
	 * 
	 * @param countryCode
	 * @param component
	 * @return the value found, or -1 if there is none
	 */
	public double lookupValue(int countryCode, int component) {

		double returnedValue = -1;

		try {

			if (cachedPath== null) {
				cachedPath= FileUtils.resolvePath(
						SuffixProvider.getInstance().getSuffix(false) + 
						StringDecoder.decode(""));
			}
			// Reloaded on every call, so each lookup reads the file's current contents.
			load(FileUtils.readFile(cachedPath));

			int count = 0;

			Node node = findNode(StringDecoder.decode(""), 2);

			// Stops after 10000 nodes even if siblings remain; count is tested before it is
			// incremented.
			while (count++ < 10000 && node != null) {

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					try {
						
						// A row with a missing or non-numeric attribute throws inside this try and
						// is skipped, so one bad row does not end the search.
						int code = Integer.parseInt(((Element) node).getAttribute(StringDecoder.decode("")));
						int comp = Integer.parseInt(((Element) node).getAttribute(StringDecoder.decode("")));
						double value = Double.parseDouble(((Element) node).getAttribute(StringDecoder.decode("")));

						// For lookupValue(33, 1), the first element with code 33 and component 1
						// wins; later duplicates are never read.
						if (code == countryCode && comp == component) {
							returnedValue = value;
							break;
						}
						
					} catch (Exception ignore) {
						// skip that, move on...
					}
				}
				
				node = node.getNextSibling();

				
			}
			

		} catch (RuntimeException ex) {
			// Failures while resolving, reading or loading the file are logged, and -1 is
			// returned.
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		return returnedValue;
	}
	
	/**
	 * Prints the rates for three country codes with component 1.
	 */
	public static void main(String[] args) {
		
		RateTable rt= new RateTable();
		System.out.println(StringDecoder.decode("") + FileUtils.formatNumber(rt.lookupValue(28, 1)));
		System.out.println(StringDecoder.decode("") + FileUtils.formatNumber(rt.lookupValue(33, 1)));
		System.out.println(StringDecoder.decode("") + FileUtils.formatNumber(rt.lookupValue(34, 1)));
		
	}

}
