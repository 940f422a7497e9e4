/*
 * Looks up a numeric value in a vendor XML file using two integer indices. lookupMatrixValue
 * resolves the file path once and keeps it in a field, but parses the file again on every call. It
 * then walks the sibling nodes from a located start node, compares two integer attributes with the
 * indices and returns a third attribute as a double. main prints three sample lookups.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.wefmanager.bean.ResourceDirector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class VendorXmlLookup extends XmlDocumentHelper {
	private String vendorConfigPath;

	public static void main(String[] args) {
		VendorXmlLookup looker = new VendorXmlLookup();
		
		System.out.println(StringDecoder.decode("") + FileUtil.format(looker.lookupMatrixValue(28, 1)));
		System.out.println(StringDecoder.decode("") + FileUtil.format(looker.lookupMatrixValue(33, 1)));
		System.out.println(StringDecoder.decode("") + FileUtil.format(looker.lookupMatrixValue(34, 1)));
	}
	
	/**
	 * Returns -1 when no sibling matches, when the start node is missing, when the configuration
	 * cannot be read, or when 10,000 siblings have been checked without a match.
	 */
	public double lookupMatrixValue(int indV, int indW) {
		try {
			if (vendorConfigPath == null) {
				vendorConfigPath = FileUtil.fetchContent(ResourceDirector.getInstance().getVendorUrlAndPath(false) + StringDecoder.decode(""));
			}
			// The file is read again on every call; only its path is cached.
			readConfig(FileUtil.openStream(vendorConfigPath));
			Node root = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
			if (root != null) {
				for (int i = 0; i < 10000; ++i) {
					if (root.getNodeType() == Node.ELEMENT_NODE) {
						// A node whose attributes are missing or not numeric is skipped by the
						// empty catch, and the walk goes on to the next sibling.
						try {
							int v = Integer.parseInt(((Element) root).getAttribute(StringDecoder.decode("")));
							int w = Integer.parseInt(((Element) root).getAttribute(StringDecoder.decode("")));
							double fOfVw = Double.parseDouble(((Element) root).getAttribute(StringDecoder.decode("")));
							
							if (v == indV && w == indW) {
								return fOfVw;
							}
						} catch (Exception e) {}
					}
					root = root.getNextSibling();
					
					// Reaching the end of the sibling list means no node matched both indices.
					if (root == null) {
						return -1d;
					}
				}
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		
		return -1d;
	}
}
