/*
 * Maps SLJunctionConfig to and from one fixed XML file, using the parsing and writing helpers
 * inherited from ConfigurationAdapter. Reading checks that the file exists, parses it, then copies
 * each element into the config through its setters. Saving builds a fresh document with a single
 * root and writes it over the same path.
 */
package com.velronia.sljunction.util;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Node;

public class SLJunctionConfigAdapter extends ConfigurationAdapter {

    private static final String CONFIG_FILE_NAME = "config/SLJunctionConfig.xml";

    public SLJunctionConfigAdapter() {
    }

    public boolean readMailJunctionConfig(SLJunctionConfig aConfig) {

        // Check if the configuration file exists
        if (!(new File(CONFIG_FILE_NAME)).exists()) {
            // A missing file gives false, which makes the config's first load exit the server and
            // refresh return false.
            return false;
        }

        if (!readConfigFile(CONFIG_FILE_NAME)) {
            return false;
        }

        try {
            aConfig.setWebServerPort(getEmbeddedNodeValueInt("webServerPort", 11052));
            // Only the exact text "true" enables saving; "TRUE" or "yes" give false.
            aConfig.setLogSaved(getEmbeddedNodeValue("logSaved").equals("true"));
            aConfig.setRmiPort(getEmbeddedNodeValueInt("rmiServerPort", 11053));
            aConfig.setRmiCallbackPort(getEmbeddedNodeValueInt("rmiServerCallbackPort", 11054));
            aConfig.setAdminPassword(getEmbeddedNodeValue("adminPassword"));
            aConfig.setSyslogPort(getEmbeddedNodeValueInt("syslogServerPort", 514));
        }
        catch (Exception e) {
            // Any failure while copying is logged and reported as false, but values already set on
            // aConfig stay changed.
            LoggingFW.log(40000, this, e.getMessage());
            return false;

        }
        return true;
    }

    public boolean saveMailJunctionConfig(SLJunctionConfig aConfig) {
        boolean retVal = true;

        LoggingFW.log(10000, this, "About to a profile. File name is " + CONFIG_FILE_NAME);

        // Create a new document
        document = createNewDocument();
        Node rootNode, aNode;

        // Create the root node
        rootNode = document.createElement("SLJunctionConfiguration");
        document.appendChild(rootNode);

        // Only these four elements are written; the RMI ports are not put in the saved file.
        aNode = document.createElement("webServerPort"); 
        // String concatenation turns the port into decimal text, e.g. 11052 becomes "11052".
        aNode.appendChild(document.createTextNode("" + aConfig.getWebServerPort()));
        // A padding node from extraPadding(1) goes before each element, and one from
        // extraPadding(0) goes after the last.
        rootNode.appendChild(extraPadding(1));
        rootNode.appendChild(aNode);

        aNode = document.createElement("logSaved"); 
        aNode.appendChild(document.createTextNode("" + aConfig.isLogSaved()));
        rootNode.appendChild(extraPadding(1));
        rootNode.appendChild(aNode);

        aNode = document.createElement("adminPassword"); 
        // The getter substitutes its default for an empty password, so the saved element is never
        // empty.
        aNode.appendChild(document.createTextNode("" + aConfig.getAdminPassword()));
        rootNode.appendChild(extraPadding(1));
        rootNode.appendChild(aNode);

        aNode = document.createElement("syslogServerPort"); 
        aNode.appendChild(document.createTextNode("" + aConfig.getSyslogPort()));
        rootNode.appendChild(extraPadding(1));
        rootNode.appendChild(aNode);

        rootNode.appendChild(extraPadding(0));

        // Save the document
        saveDocument(CONFIG_FILE_NAME);
        return retVal;
    }
}
