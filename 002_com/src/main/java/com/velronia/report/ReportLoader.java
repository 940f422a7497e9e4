/*
 * Fetches an XML document from the subclass's URL and selects nodes under the subclass's item
 * path. Each node's attributes become one ReportItem appended to items. Loading runs from the
 * constructor, so getUrl and getItemPath are called before subclass fields are initialized and
 * must not rely on them.
 */
package com.velronia.report;

import com.velronia.http.HttpClient;
import com.velronia.util.FileUtils;
import com.velronia.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public abstract class ReportLoader {

	protected List<ReportItem> items = new ArrayList<ReportItem>();
	protected boolean loaded;
	protected String errorMessage;

	public String getError() {
		return errorMessage;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public ReportLoader() {
		load();
	}

	protected abstract String getItemPath();

	protected HttpClient createFetcher() {
		return new HttpClient();
	}

	protected boolean load() {
		HttpClient fetcher = createFetcher();
		try {
			// 300000 is passed as the fetch timeout; any failure from here on is caught below and
			// recorded as the error message.
			String xml = fetcher.fetchTextWithTimeout(getUrl(), 300000);
			XmlDocument doc = new XmlDocument(FileUtils.prepareXml(xml));
			NodeList nodes = doc.selectDocumentNodes(this.getItemPath()
					+ StringDecoder.decode(""));
			for (int i = 0; i < nodes.getLength(); i++) {

				ReportItem item = new ReportItem();
				item.setCode(doc.getAttributeValue(nodes.item(i), ""));
				item.setLabel(doc.getAttributeValue(
						nodes.item(i),
						StringDecoder.decode("")));
				// Parsing happens node by node, so a malformed number stops the loop at that node.
				// Items added before it stay in the list, while loaded stays false.
				item.setDiscountPercent(Float.parseFloat(doc
						.getAttribute(
								nodes.item(i),
								StringDecoder.decode(""),
								"")));
				item.setSequence(Integer.parseInt(doc.getAttribute(nodes
						.item(i), "", "")));
				item.setUnitPrice(Float.parseFloat(doc.getAttribute(
						nodes.item(i), StringDecoder.decode(""), "")));
				item.setQuantity(Integer.parseInt(doc.getAttribute(
						nodes.item(i), StringDecoder.decode(""), "")));
				items.add(item);
			}
			loaded = true;
			return true;
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
		}
		return false;
	}

	protected abstract String getUrl();

	public List<ReportItem> getItems() {
		return items;
	}

}
