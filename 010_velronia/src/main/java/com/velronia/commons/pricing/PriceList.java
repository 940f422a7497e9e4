package com.velronia.commons.pricing;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.config.XmlConfigReader;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class retrieves the details from an XML file and loads the price
 * definitions from it.
 * 
 * 
 */
abstract public class PriceList {

    protected List<PriceItem> items = new ArrayList<PriceItem>();

    protected String errorMessage;

    protected boolean loaded;

    /**
     * Returns the url where the PriceList file is stored.
     * 
     * @return The url as String.
     */
    abstract protected String getUrl();

    /**
     * Returns the XML tag for the items.
     */
    abstract protected String getItemTag();

    /**
     * Returns status of load operation
     * 
     * @return true = file loaded, false otherwise.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Over ride this method to change the default load behavior or implement
     * caching of file.
     * 
     * @return true for successful load, false otherwise.
     */
    protected boolean load() {
        HttpClient httpClient = createConnection();
        try {
            String content = httpClient.fetchTextWithTimeout(getUrl(), 300000);
            XmlConfigReader xmlDefinition = new XmlConfigReader(FileUtil.toInputStream(content));

            NodeList nodeList = xmlDefinition.selectNodes( getItemTag() + StringDecoder.decode("")  );
            for (int i = 0; i < nodeList.getLength(); i++) {
                PriceItem priceItem = new PriceItem();
                priceItem.setPackageName(xmlDefinition.getAttribute(nodeList.item(i), ""));
                priceItem.setHint(xmlDefinition.getAttribute(nodeList.item(i), StringDecoder.decode("") ));
                priceItem.setDiscount( Float.parseFloat(xmlDefinition.getAttributeOrDefault( nodeList.item(i),  StringDecoder.decode("")  , "") ));
                priceItem.setId(Integer.parseInt( xmlDefinition.getAttributeOrDefault( nodeList.item(i),   "" , "") ));
                priceItem.setUnitCost(Float.parseFloat( xmlDefinition.getAttributeOrDefault( nodeList.item(i),  StringDecoder.decode("")  , "") ));
                priceItem.setMultiplier( Integer.parseInt( xmlDefinition.getAttributeOrDefault( nodeList.item(i),  StringDecoder.decode("") , "") ));
                items.add(priceItem);
            }
            loaded = true;
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Gets price list information
     */
    public List<PriceItem> getItems() {
        return items;
    }

    /**
     * Constructor that loads the XML and loads items into a list
     */
    public PriceList() {
        load();
    }

    protected HttpClient createConnection() {
        return new HttpClient();
    }

    /**
     * Returns latest error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
