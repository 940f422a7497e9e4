/*
 * Downloads an XML price list, selects item nodes with an XPath query and turns each node's
 * attributes into a PriceItem, all from the constructor. Subclasses supply the URL and query
 * prefix and may replace the HTTP client; the outcome is read afterwards through isLoaded,
 * getErrorMessage and getItems.
 */
package com.velronia.commons.pricing;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XPathReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class fetches the pricing catalog from the URL supplied by the subclass
 * and reads its items into {@link PriceItem}s. The subclass also supplies the
 * prefix of the query that selects the items.
 */
public abstract class PriceCatalog {

	protected List<PriceItem> items = new ArrayList<PriceItem>();
	protected boolean loaded;
	protected String errorMessage;
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	protected abstract String getQueryPrefix();

	protected abstract String getCatalogUrl();

	protected HttpClient createHttpClient() {
		return new HttpClient();
	}

	protected boolean loadCatalog() {
		HttpClient h = createHttpClient();
		try {
			String xml = h.fetchText(getCatalogUrl(), 300000);
			InputStream is = CommonUtil.toInputStream(xml);
			XPathReader r = new XPathReader(is);
			// The query is the subclass prefix followed by a fixed suffix.
			NodeList nl = r.selectNodes("" + getQueryPrefix() + StringDecoder.xorDecode(""));

			for (int i = 0; i < nl.getLength(); i++) {
				PriceItem pi = new PriceItem();
				pi.setPackageName(r.getAttribute(nl.item(i), ""));
				pi.setHint(r.getAttribute(nl.item(i), StringDecoder.xorDecode("")));
				// Missing attributes fall back to defaults, but a value that does not parse as a
				// number throws and ends the load.
				pi.setDiscount(Float.parseFloat(r.getAttributeOrDefault(nl.item(i), StringDecoder.xorDecode(""), "")));
				pi.setId(Integer.parseInt(r.getAttributeOrDefault(nl.item(i), "", "")));
				pi.setUnitCost(Float.parseFloat(r.getAttributeOrDefault(nl.item(i), StringDecoder.xorDecode(""), "")));
				pi.setMultiplier(Integer.parseInt(r.getAttributeOrDefault(nl.item(i), StringDecoder.xorDecode(""), "")));
				items.add(pi);
			}
			loaded = true;

		} catch (Exception e) {
			// Any failure leaves loaded false and keeps the exception message; items added before
			// the failure stay in the list, and a second call appends rather than replaces.
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	public PriceCatalog() {
		// Runs during construction, so subclass overrides are called before the subclass's own
		// fields are initialized and must not rely on them; the boolean result is dropped here.
		loadCatalog();
	}

	public List<PriceItem> getItems() {
		return items;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
