/*
 * Loads and stores the AppConfig settings as parameter elements in AppConfig.xml under the
 * configuration folder. readConfig first checks that the file exists and parses. It then walks the
 * children of the parameters element and hands each complete one to AppConfig.addConfigValue,
 * decrypting values marked encrypted. saveConfig builds a new DOM in the inherited document field
 * from every holder in AppConfig.getHolders and writes it, encrypting the values whose names
 * config.isEncryptedName accepts.
 */
package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AppConfigAdapter implements methods for saving and loading application configuration
 * parameters.
 *
 */
public class AppConfigAdapter extends XmlConfig {
        
    public AppConfigAdapter() {
    }

    /**
     * The path is rebuilt on each call, so reads and saves follow whatever folder StaticConfig
     * reports at that moment.
     */
    private static String buildConfigPath() {
        return StaticConfig.getInstance().getConfigFolder() + "AppConfig.xml";
    }

    /**
     * Returns false when the file is absent, cannot be parsed, or the walk throws; holders added
     * before an exception stay in config.
     */
    public boolean readConfig(AppConfig config) {
        File configFile = new File(buildConfigPath());
        if (!configFile.exists()) {
            return false;
        }

        //Check well formedness of XML file
        boolean rv = this.readConfigFile(buildConfigPath());

        if (!rv) {
            return false;
        }

        try {
            Node node = this.goDeepAndGetElementNode("parameters", 2);
            NodeList nlst = node.getChildNodes();

            for (int i = 0; i < nlst.getLength(); i++) {
                node = nlst.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // Elements lacking name, value or type are logged and skipped; the encrypted
                    // attribute is optional, and only the exact text true triggers decryption.
                    if (element.hasAttribute("name") && element.hasAttribute("value") && element.hasAttribute("type")) {
                        ConfigHolder holder = new ConfigHolder();
                        holder.setName(element.getAttribute("name"));
                        if ("true".equals(element.getAttribute("encrypted"))) {
                            holder.setValue(AesFileCipher.decryptCompactString(element.getAttribute("value")));
                        } else {
                            holder.setValue(element.getAttribute("value"));
                        }
                        // A non-numeric type such as abc is logged and becomes 1; a numeric type
                        // outside 1 to 4, such as 7, makes addConfigValue throw, which the outer
                        // catch turns into false, leaving later elements unread.
                        try {
                            holder.setType(Short.parseShort(element.getAttribute("type")));
                        } catch (NumberFormatException nfe) {
                            LoggingFW.log(30000, this, "Invalid type specified for " +
                                    holder.getName() + " parameter");
                            holder.setType((short) 1); // default it to string
                        }
                        // addConfigValue keeps a name already present (compared in lower case), so
                        // for repeated names the first one read wins.
                        config.addConfigValue(holder.getName(), holder.getValue(), holder.getType());
                    } else {
                        LoggingFW.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
                    }
                }
            }
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Saves application configuration from the holder specified in config property to the file named 
     * AppConfig.xml. The name of the folder is returned by StaticConfig.getInstance().getConfigFolder().
     * 
     * @param config The configuration holder whose configuration is to be saved.
     * @return True if the configuration was saved; False otherwise.
     */
    public boolean saveConfig(AppConfig config) {
        LoggingFW.log(10000, this, "About to a save profile. File name is " + buildConfigPath());

        // Replaces the inherited document, so the file holds only the holders present now.
        document = this.createNewDocument();

        Node root = document.createElement("Configuration");
        document.appendChild(root);

        Node node = document.createElement("parameters");
        root.appendChild(this.extraPadding(1));
        root.appendChild(node);

        for (Iterator iter = config.getHolders().values().iterator(); iter.hasNext();) {
            ConfigHolder holder = (ConfigHolder) iter.next();
            Node child = document.createElement("parameter");
            Element element = (Element) child;
            element.setAttribute("name", holder.getName());
            // When encryption fails, the method returns false before saveDocument is reached, so
            // nothing is written.
            if (config.isEncryptedName(holder.getName())) {
                try {
                    element.setAttribute("value", AesFileCipher.encryptStringWithSuffix(holder.getValue()));
                } catch (VelroniaException ve) {
                    LoggingFW.log(40000, this, ve.getMessage(), ve);
                    return false;
                }
                element.setAttribute("encrypted", "true");
            } else {
                element.setAttribute("value", holder.getValue());
            }
            // The type is written as its decimal number, the form readConfig parses back with
            // Short.parseShort.
            element.setAttribute("type", holder.getType() + "");
            node.appendChild(this.extraPadding(2));
            node.appendChild(element);
        }
        node.appendChild(this.extraPadding(1));

        root.appendChild(this.extraPadding(0));

        this.saveDocument(buildConfigPath());
        return true;
    }
}
