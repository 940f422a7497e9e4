/*
 * Downloads an XML document from a URL that a subclass supplies and turns each element matched by
 * a subclass-supplied tag into a Holding. Loading runs inside the constructor, so a feed has
 * either loaded or failed as soon as it exists. Callers check isLoaded and, on failure, read
 * getErrorMessage.
 */
package com.velronia.commons.holdings;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.xml.XPathReader;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public abstract class HoldingsFeed {
    protected List<Holding> holdings = new ArrayList<>();
    protected boolean loaded;
    protected String errorMessage;
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Returns the live list, so changes made by callers affect the feed itself.
     */
    public List<Holding> getHoldings() {
        return holdings;
    }
    
    /**
     * Because load runs here, subclass overrides of getUrl, getItemTag and createHttpClient
     * execute before the subclass's own field initializers, so they must not depend on its
     * instance fields.
     */
    public HoldingsFeed() {
        load();
    }
    
    protected abstract String getUrl();
    
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Overridable factory that lets a subclass supply a different fetcher for load.
     */
    protected HttpFetcher createHttpClient() {
        return new HttpFetcher();
    }
    
    /**
     * Any exception ends the loop, including a NumberFormatException from a malformed numeric
     * attribute. Holdings built before it stay in the list, loaded stays false and the exception's
     * message becomes the error message.
     */
    protected boolean load() {
        HttpFetcher fetcher = createHttpClient();
        try {
            String response = fetcher.readTextWithTimeout(getUrl(), 300000);
            XPathReader xPathReader = new XPathReader(FileUtil.fetchBytes(response));

            // The XPath expression is the item tag followed by a fixed suffix, so the subclass
            // controls which elements count as holdings.
            NodeList nodeList = xPathReader.selectNodes(new StringBuilder("").append(getItemTag()).append(unnamed.StringDecoder.decode("")).toString());
            
            for (int i=0; i<nodeList.getLength(); i++) {
                Holding holding = new Holding();
                holding.setSymbol(xPathReader.getAttributeOrEmpty(nodeList.item(i), ""));
                holding.setNote(xPathReader.getAttributeOrEmpty(nodeList.item(i), unnamed.StringDecoder.decode("")));
                
                holding.setDiscountPercent( Float.parseFloat(xPathReader.getAttributeOrDefault(nodeList.item(i), unnamed.StringDecoder.decode(""), "")));
                holding.setPosition( Integer.parseInt(xPathReader.getAttributeOrDefault(nodeList.item(i), "", "")));
                holding.setUnitPrice( Float.parseFloat(xPathReader.getAttributeOrDefault(nodeList.item(i), unnamed.StringDecoder.decode(""), "")));
                holding.setQuantity( Integer.parseInt(xPathReader.getAttributeOrDefault(nodeList.item(i), unnamed.StringDecoder.decode(""), "")));
                holdings.add(holding);
            }
            
            loaded = true;
            
            return true;
        }catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }
    
    protected abstract String getItemTag();
}
