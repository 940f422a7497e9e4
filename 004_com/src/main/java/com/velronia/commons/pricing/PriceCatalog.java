/*
 * Loads a list of PriceItem objects from an XML document at a URL given by the subclass, selecting
 * elements by a tag name the subclass also gives. The constructor runs the load, so subclass
 * getSourceUrl and getItemTagName run before any subclass field is initialized and must not depend
 * on them. On success loaded is set; on failure errorMessage holds the exception text.
 */
package com.velronia.commons.pricing;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Encapsulates a collection of {@link PriceItem}s
 * 
 */
public abstract class PriceCatalog {
  protected List<PriceItem> items = new ArrayList<>();
  protected boolean loaded;
  protected String errorMessage;
  
  /**
   * Return the list of price items
   */
  public List<PriceItem> getItems() {
    return items;
  }
  
  /**
   * Whether items have been loaded
   */
  public boolean isLoaded() {
    return loaded;
  }
  
  /**
   * Load price items from the source returned by {@link #getSourceUrl()}
   * 
   * @return true if the items were loaded
   */
  protected boolean loadItems() {
    HttpClient httpClient = createClient();

    try {
      String body = httpClient.fetchTextWithTimeout(getSourceUrl(), 5 * 60 * 1000);
      XmlReader xr = new XmlReader(TGlob.strToInputStream(body));
      NodeList nl = xr.selectDocumentNodes("" + getItemTagName() + StringDecoder.decode(""));

      PriceItem item;
      for (int i = 0; i < nl.getLength(); i++) {
        item = new PriceItem();

        item.setPackageName(xr.getAttribute(nl.item(i), ""));
        item.setHint(xr.getAttribute(nl.item(i), StringDecoder.decode("")));
        item.setDiscount(Float.parseFloat(xr.getAttributeOrDefault(nl.item(i), StringDecoder.decode(""), "")));
        item.setId(Integer.parseInt(xr.getAttributeOrDefault(nl.item(i), "", "")));
        item.setUnitCost(Float.parseFloat(xr.getAttributeOrDefault(nl.item(i), StringDecoder.decode(""), "")));
        item.setMultiplier(Integer.parseInt(xr.getAttributeOrDefault(nl.item(i), StringDecoder.decode(""), "")));
        items.add(item);
      }

      loaded = true;
      return true;
    } catch (Exception de) {
      errorMessage = de.getMessage();
      return false;
    }
  }
  
  /**
   * Subclasses can override this to supply a different client; it is called once per load.
   */
  protected HttpClient createClient() {
    return new HttpClient();
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }
  
  public PriceCatalog() {
    loadItems();
  }
  
  protected abstract String getSourceUrl();
  protected abstract String getItemTagName();
}
