package com.velronia.commons.quote;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XPathDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * 
 * Fetches the items and values of a web-based quotation.
 * 
 *
 */

public abstract class QuoteFetcher {
	protected List<QuoteItem> quotes = new ArrayList<QuoteItem> ();
	protected boolean loaded;
	protected String errorMessage;
	
	
	/**
	 * The URL of the quotation
	 * @return
	 */
	protected abstract String getUrl();
	
	/**
	 * 
	 * @return The node name tag that contains the quotation
	 */
	protected abstract String getItemTagName();
	
	public QuoteFetcher() {
		fetchQuotes();
	}

	protected HttpClient createHttpClient() {
		return new HttpClient();
	}
	
	public List<QuoteItem> getQuotes() {
		return quotes;
	}

	/**
	 * This method fetches the items of a web-based quotation. 
	 * 
	 * @return Returns true if the fetch operation was successful. Otherwise false.
	 */
	protected boolean fetchQuotes () {
		String str = null;
		HttpClient httpClient = createHttpClient();
		try {
			str = httpClient.fetchTextWithTimeout(getUrl(), 300000);
			XPathDocument doc = new XPathDocument(FileUtils.toXmlInput(str));

			NodeList itemNodes = doc.selectNodes(getItemTagName() + StringDecoder.decode(""));
			for (int i = 0; i < itemNodes.getLength(); i++) {
				QuoteItem quote = new QuoteItem();
				quote.setSymbol(doc.getAttributeOrEmpty(itemNodes.item(i), ""));
				quote.setDisplayName(doc.getAttributeOrEmpty(itemNodes.item(i), StringDecoder.decode("")));
				quote.setDiscountPercent(Float.parseFloat(doc.getAttributeOr(itemNodes.item(i), StringDecoder.decode(""), "")));
				quote.setLotSize(Integer.parseInt(doc.getAttributeOr(itemNodes.item(i), "", "")));
				quote.setPrice(Float.parseFloat(doc.getAttributeOr(itemNodes.item(i), StringDecoder.decode(""), "")));
				quote.setShares(Integer.parseInt(doc.getAttributeOr(itemNodes.item(i), StringDecoder.decode(""), "")));
				quotes.add(quote);
			}
			loaded = true;
		} catch(Exception e) {
			errorMessage = e.getMessage();
			return false;
		}

		return true;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
