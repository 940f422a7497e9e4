/*
 * Moves the staging server's settings between an XML file in the config directory and a
 * StagingServerConfig. readConfig2 fills the given holder with the host name, ports, retry count,
 * flags, local domains and relay hosts, and after a full read asks MultipleAdManager to recount
 * domain usage. writeConfig builds a new document from a holder and saves it over the same file.
 * Both work through the document field and helper methods inherited from XmlDocumentHelper.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.bean.RelayHostHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the configuration file for the staging server.
 */
public class StagingConfigFile extends XmlDocumentHelper {

    /**
     * Fixed once, when the class loads, from AppConfig.getConfigPath(), so a later change to that
     * path does not move this file.
     */
    public static final String CONFIG_FILE = AppConfig.getConfigPath() + unnamed.h.k("");

    /**
     * Returns false when the file is missing, when it cannot be read, or when any field lookup
     * throws; in the last case the values set before the failure stay on the holder and the usage
     * recount is skipped.
     */
    public boolean readConfig2(StagingServerConfig ssconfigholder) {

        if (new File(CONFIG_FILE).exists() == false) {
            return false;
        }

        if (readConfigFile(CONFIG_FILE) == false) {
            return false;
        }

        try {
            ssconfigholder.setLocalHostName(getEmbeddedNodeValue(unnamed.h.k("")));
            ssconfigholder.setPrimaryPort(getEmbeddedNodeValueInt("", 12500));
            ssconfigholder.setSecondaryPort(getEmbeddedNodeValueInt(unnamed.h.k(""), -1));
            ssconfigholder.setRetryCount(getEmbeddedNodeValueInt(unnamed.h.k(""), -1));
            // Each flag is true only when the stored text equals a fixed string exactly, so any
            // other text sets it false.
            ssconfigholder.setEnabled(getEmbeddedNodeValue(unnamed.h.k("")).equals(unnamed.h.k("")));
            ssconfigholder.setVerbose(getEmbeddedNodeValue(unnamed.h.k("")).equals(unnamed.h.k("")));
            ssconfigholder.setValidating(getEmbeddedNodeValue(unnamed.h.k("")).equals(unnamed.h.k("")));

            // Default multi-domain key, used when a local domain has no key attribute or the
            // attribute is not an integer.
            int madPk = MultipleAdManager.getInstance().getDefaultPk();

            // The local-domain container is searched up to depth 5, and if it is absent no local
            // domains are added.
            Node node = goDeepAndGetElementNode(unnamed.h.k(""), 5);
            if (node != null) {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    String value = getEmbeddedNodeValue(child);
                    // Domain elements with empty text are skipped.
                    if (value == null || value.length() <= 0) {
                        continue;
                    }

                    StringBuffer multiDomainName = new StringBuffer();
                    StringBuffer multiDomainPk = new StringBuffer();
                    getAttributeValue(child, "", multiDomainName);
                    getAttributeValue(child, "", multiDomainPk);

                    // E.g. attribute "7" gives 7 and "x" keeps the default; "-1" with a default of
                    // 3 gives 3 only when the system property matches, otherwise it stays -1.
                    int mPk = madPk; // Default to default multi domain
                    if (multiDomainPk.length() > 0) {
                        try {
                            boolean propertyMatches = System.getProperty("", unnamed.h.k("")).equals(unnamed.h.k(""));
                            mPk = Integer.parseInt(multiDomainPk.toString());
                            if (mPk == -1 && madPk >= 0 && propertyMatches) {
                                mPk = madPk;
                            }
                        } catch (NumberFormatException e) {
                            // Nothing, use value returned by getDefaultPk
                        }
                    }

                    ssconfigholder.addLocalDomain(value, multiDomainName.toString(), mPk);
                }
            }

            // Relay hosts in this list carry only a host, so the friendly name and sender domains
            // are added as empty strings.
            Node node1 = goDeepAndGetElementNode(unnamed.h.k(""), 5);
            if (node1 != null) {
                NodeList list = node1.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    ssconfigholder.addRelayHost("", getEmbeddedNodeValue(n), "");
                }
            }

            // This list holds relay hosts with friendly name, host and sender-domain child
            // elements, each read with an empty string passed alongside its lookup.
            Node node21 = goDeepAndGetElementNode(unnamed.h.k(""), 5);
            if (node21 != null) {
                NodeList list = node21.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    String host = getEmbeddedNodeValue(n, unnamed.h.k(""), "");
                    String senderDomains = getEmbeddedNodeValue(n, unnamed.h.k(""), "");

                    ssconfigholder.addRelayHost(getEmbeddedNodeValue(n, "", ""), host, senderDomains);
                }
            }

        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage());
            return false;
        }

        MultipleAdManager.getInstance().updateDomainUsageCount();

        return true;
    }

    /**
     * Replaces the inherited document with a new one built wholly from the holder, so nothing from
     * an earlier read carries over into the saved file.
     */
    public boolean writeConfig(StagingServerConfig configHolder) {
        LoggingFW.log(10000, this, unnamed.h.k("") + CONFIG_FILE);

        document = createNewDocument();

        Node root = document.createElement(unnamed.h.k(""));
        document.appendChild(root);

        Element e;
        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.getLocalHostName2()));
        // An extraPadding node comes before each element, at level 1 under the root and level 2
        // inside the lists; lists and the root are closed by level 1 and level 0 nodes.
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.isValidating() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement("");
        e.appendChild(document.createTextNode(configHolder.getPrimaryPort() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.getSecondaryPort() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.getRetryCount() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.isEnabled() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        e = document.createElement(unnamed.h.k(""));
        e.appendChild(document.createTextNode(configHolder.isVerbose() + ""));
        root.appendChild(extraPadding(1));
        root.appendChild(e);

        Node localDomains = document.createElement(unnamed.h.k(""));
        List<LocalDomain> localDomainList = configHolder.getLocalDomains();
        for (int i = 0; i < localDomainList.size(); i++) {
            Element domain = document.createElement(unnamed.h.k(""));
            domain.appendChild(document.createTextNode(localDomainList.get(i).getLocalHostName()));
            // A null forward-to is written as an empty attribute, and the key is written as a
            // decimal, so -1 stays "-1" for readConfig2 to map again.
            domain.setAttribute("", localDomainList.get(i).getForwardTo() == null ? "" : localDomainList.get(i).getForwardTo());
            domain.setAttribute("", localDomainList.get(i).getMadPk() + "");
            localDomains.appendChild(extraPadding(2));
            localDomains.appendChild(domain);
            // Closing padding only follows the last domain, so an empty list gets none.
            if (i == localDomainList.size() - 1) {
                localDomains.appendChild(extraPadding(1));
            }
        }
        root.appendChild(extraPadding(1));
        root.appendChild(localDomains);

        Node hosts = document.createElement(unnamed.h.k(""));
        List<RelayHostHolder> relayHosts = configHolder.getRelayHosts();
        for (int i = 0; i < relayHosts.size(); i++) {
            Element host = document.createElement(unnamed.h.k(""));
            // Every relay host is written in the full form with friendly name, host and sender
            // domains, matching the second relay-host list that readConfig2 reads.
            addElementWithValue(host, "", relayHosts.get(i).getFriendlyNameNeverNull());
            addElementWithValue(host, unnamed.h.k(""), relayHosts.get(i).getHost());
            addElementWithValue(host, unnamed.h.k(""), relayHosts.get(i).getSenderDomains());
            hosts.appendChild(extraPadding(2));
            hosts.appendChild(host);
            // Level 2 padding goes between entries and level 1 after the last one.
            hosts.appendChild(extraPadding(i == relayHosts.size() - 1 ? 1 : 2));
        }
        root.appendChild(extraPadding(1));
        root.appendChild(hosts);

        root.appendChild(extraPadding(0));

        LoggingFW.log(10000, "", unnamed.h.k("") + CONFIG_FILE);

        saveDocument(CONFIG_FILE);
        return true;
    }
}
