package com.velronia.commons.misc;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.XPathReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Concrete implementation of ProductCostReader should provide the URL for an XML formatted list of available packages 
 *
 */
public abstract class ProductCostReader {
	
	protected String lastError;
	protected boolean valid;
	
	protected List<ProductPriceHolder> availablePackages = new ArrayList<ProductPriceHolder>(); 
	
	/**
	 * Prices are fetched in the constructor. So getUrl and getRootNodeName run before subclass
	 * fields and constructor bodies are set, and must not rely on them.
	 */
	public ProductCostReader(){
		fetchPrices();
	}

	/**
	 * @return absolute URL for XML formatted list of available packages 
	 */
	protected abstract String getUrl();
	
	/**
	 * @return name of the root node in the XML document
	 */
	protected abstract String getRootNodeName();
	
	protected boolean fetchPrices() {
		HttpPostAndGetRoutines poster = getPoster();

		try {

			// The timeout argument evaluates to 300000.
			String xml = poster.getUrlAsString(getUrl(), 30 * 10000);
			XPathReader reader = new XPathReader (TGlob.strToInputStream(xml));
			// Package elements are expected under the root's Packages element.
			NodeList packages = reader.getNodeList("/" + getRootNodeName() + "/Packages/Package"); 
			
			for (int i = 0; i < packages.getLength(); i++){
				ProductPriceHolder aPackage = new ProductPriceHolder();
				aPackage.setPackageName(reader.getAttribute(packages.item(i), "name"));
				aPackage.setHint(reader.getAttribute(packages.item(i), "hint"));
				// Missing numeric attributes default to 0. An unparsable value throws and is
				// handled by the catch below.
				aPackage.setDiscount(Float.parseFloat(reader.getAttribute(packages.item(i), "discount", "0")));
				aPackage.setId(Integer.parseInt(reader.getAttribute(packages.item(i), "id", "0")));
				aPackage.setUnitCost(Float.parseFloat(reader.getAttribute(packages.item(i), "cost", "0")));
				aPackage.setMultiplier(Integer.parseInt(reader.getAttribute(packages.item(i), "multiplier", "0")));
				// Appends without clearing, so each call adds to the packages already read.
				availablePackages.add(aPackage);
			}
			
			valid = true;
		} catch (Exception e){
			// On failure, packages added before the error stay in the list, and valid keeps its
			// previous value.
			lastError = e.getMessage();
			return false;
		}
		
		return true;
	}

	/**
	 * @return last error message to help trouble-shoot errors in case errors were encountered while reading or parsing the stream
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * @return list of ProductPriceHolder objects that were read from the service
	 */
	public List<ProductPriceHolder> getPackages() {
		return availablePackages;
	}
	
	/**
	 * Subclasses may override this to supply a different poster.
	 */
	protected HttpPostAndGetRoutines getPoster() {
		return new HttpPostAndGetRoutines();
	}
	
	/**
	 * @return true if this object represents the latest data; use getLastError to retrieve error message if false.
	 */
	public boolean isValid() {
		return valid;
	}

}
