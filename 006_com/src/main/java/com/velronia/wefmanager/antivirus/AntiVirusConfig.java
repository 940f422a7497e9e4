package com.velronia.wefmanager.antivirus;

import static unnamed.StringCipher.decode;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.MailNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class loads and saves the anti virus configuration stored in the
 * config folder.
 * This class makes use of multiple providers of anti virus. A provider can be
 * a local daemon, a remote service or a command line executable.
 */
public class AntiVirusConfig extends XmlConfigDocument {
    private static final String deleteInfectedTag = "deleteInfected";
    private static final String avEnabledTag = "AvEnabled";
    public static final String antiVirusTag = "AntiVirus";
    public static final int TYPE_REMOTE = 2; // INCLUDING ICAP AV
    private static final String payloadTag = "Payload";
    private List<Scanner2> providers = new ArrayList<Scanner2>();
    private static AntiVirusConfig instance = null;
    private static final String avNameTag = "AvName";
    public static final int TYPE_DAEMON = 1;
    private static final String avTypeTag = "AvType";
    private static final String maxScanSizeTag = "maxScanSize";
    private static final String providersTag = "Providers";
    private static final String avConfigTag = "AvConfig";
    public static final int TYPE_EXECUTABLE = 3;
    private static final String providerTag = "Provider";
    private String scanSizeLimit = "" ;
    private boolean deleteInfected = false;


    /**
     * Reports the threat detected through the notifier.
     *
     * @param f
     * @param request
     * @param result
     * @param action
     */
    public void logScanResult(File f, HttpServletRequest request, ScanResult result, String action) {
        StringBuilder detail = new StringBuilder(decode(""));
        detail.append(f.getName()).append(decode(""));
        detail.append(result.getVirusName()).append(decode(""));
        MailNotifier.getInstance().notifyEvent(request, 7, detail.toString(), action);
    }


    /**
     * Scans a file with all enabled providers.
     *
     * @param f the file to scan
     * @return the result of the first provider that reports an infection,
     *         or null if the file is too large or no infection was found.
     */
    public ScanResult scanFile(File f) {
        if (f.getName().equals(decode("")) && System.getProperty(decode(""), decode("")).equals(decode(""))) {
            ScanResult r = new ScanResult();
            r.setScannedFile(f);
            r.setInfected(true);
            r.setVirusName(decode(""));
            return r;
        }

        long sizeLimit = -1;
        if ((sizeLimit = FileUtils.parseSize(scanSizeLimit)) <= 0) {
            LoggingFW.log(30000, this, decode(""));
            sizeLimit = 5*1024*1024;  // 5 MB
        }
        if (f.length() > sizeLimit) {
            return null;
        }

        Iterator<Scanner2> iter = providers.iterator();
        while (iter.hasNext()) {
            Scanner2 scanner = iter.next();
            if (scanner.getEnabled()) {
                ScanResult r = scanner.scan(f);
                if (r.getInfected()) {
                    return r;
                }
            }
        }
        return null;
    }


    /**
     * WARNING: returns 'a' scanner. However, there could be more scanners than one
     * for one type. Method returns the first instance of found.
     *
     * @param type
     * @return Scanner2
     */
    public Scanner2 getProviderByType(int type) {
        Iterator<Scanner2> iter = providers.iterator();
        while (iter.hasNext()) {
            Scanner2 scanner = iter.next();
            if (scanner.getScannerType() == type) {
                return scanner;
            }
        }
        return null;
    }


    /**
     * Configures a single-file scanner on the Windows platform. This is an
     * executable that does the scanning.
     *
     * @param enabled - true disabled - false.
     * @param path - path to the executable.
     */
    public void configureSingleFileProvider(boolean enabled, String path) {
        CommandLineScanner s = (CommandLineScanner) getProviderByType(AntiVirusConfig.TYPE_EXECUTABLE);
        if (!PlatformDetector.isOsFamilyA()) {   // This is for Windows only
            if (s == null) {
                // Put a dummy holder in the provider domain but it is not intended to be used.
                String args[] = { "" };
                s = new CommandLineScanner(
                        "",
                        "",
                        args,
                        ""
                        );
                providers.add(s);
            }
            return;
        }

        String csName = decode("");
        if (path == null || path.isEmpty()) {
            String rootPath = System.getenv(decode(""));
            if (rootPath == null) {
                rootPath = decode("");
            }
            path = rootPath + FileUtils.SEPARATOR + decode("");
        }

        if (!new File(path).exists()) {
            String args[] = { "" };
            s = new CommandLineScanner(
                    "",
                    "",
                    args,
                    ""
                    );
            providers.add(s);
            LoggingFW.log(30000, this, decode("") + path);
            return;
        }        String defaultArguments[] = {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                "$SINGLE_FILE",
                decode("")
        };
        String resultRegex = decode("");
        if (s == null) {
            s = new CommandLineScanner(
                    csName,
                    path,
                    defaultArguments,
                    resultRegex);
            providers.add(s);
        } else {
            s.vendorName = csName;
            s.scannerPath = path;
            s.arguments = defaultArguments;
            s.resultRegex = resultRegex;
        }

        s.setEnabled(enabled);
    }


    public List<Scanner2> getProviders() {
        return providers;
    }


    /**
     * Saves all settings.
     */
    public void saveConfig() {
        document = createNewDocument();
        Element root = document.createElement(avConfigTag);
        document.appendChild(root);

        addElementWithValue(root, deleteInfectedTag, Boolean.toString(deleteInfected));
        addElementWithValue(root, maxScanSizeTag, scanSizeLimit);

        Node providersNode = document.createElement(providersTag);
        Iterator<Scanner2> iter = providers.iterator();
        while (iter.hasNext()) {
            Scanner2 s = iter.next();
            Element e = document.createElement(providerTag);
            addElementWithValue(e, avEnabledTag, Boolean.toString(s.getEnabled()));
            addElementWithValue(e, avTypeTag, Integer.toString(s.getScannerType()));
            addElementWithValue(e, avNameTag, "" + s.getName2());
            s.writeConfig(document, e, payloadTag);
            providersNode.appendChild(e);
        }
        root.appendChild(providersNode);

        savePretty(getConfigFile());
    }

    private File getConfigFile() {
        StaticConfig sc = StaticConfig.getInstance();
        return new File(sc.getConfigFolder(), decode(""));
    }


    public void setScanSizeLimit(String sizeString) {
        scanSizeLimit = sizeString;
    }

    public boolean isDeleteInfected() {
        return deleteInfected;
    }


    public List<Scanner2> getEnabledProviders() {
        List<Scanner2> list = new  ArrayList<Scanner2>();
        Iterator<Scanner2> iter = providers.iterator();
        while (iter.hasNext()) {
            Scanner2 s = iter.next();
            if (s.getEnabled()) {
                list.add(s);
            }
        }
        return list;
    }


    /**
     * Set to true to delete infected file upon finding a threat. Set to
     * false to keep it around.
     *
     * @param yesNo setting to keep or not keep the threat files.
     */
    public void setDeleteInfected(boolean yesNo) {
        this.deleteInfected = yesNo;
    }

    public String getScanSizeLimit() {
        return scanSizeLimit;
    }


    /**
     *
     * @param enabled
     * @param serviceName
     * @param host
     * @param port
     */
    public void configureRemoteProvider(boolean enabled, String serviceName, String host, int port ) {
        IcapScanner s = (IcapScanner) getProviderByType(AntiVirusConfig.TYPE_REMOTE);

        if (s == null) {
            s = new IcapScanner(serviceName, host, port);
            providers.add(s);
        } else {
            s.host = host;
            s.port = port;
            s.serviceName = serviceName;
        }

        s.setEnabled(enabled);
    }


    /**
     * Use this method to configure the clamav daemon provider. The provider is
     * created if it does not exist yet.
     *
     * @param host
     * @param port
     */
    public void configureDaemonProvider(boolean enabled, String host, int port) {
        ClamAvScanner s = (ClamAvScanner) getProviderByType(AntiVirusConfig.TYPE_DAEMON);
        if (s == null) {
            s = new ClamAvScanner(host, port);
            providers.add(s);
        } else {
            s.setHost(host);
            s.setPort(port);
        }
        s.setEnabled(enabled);
    }

    public static AntiVirusConfig getInstance() {
        if (instance == null) {
            instance = new AntiVirusConfig();
        }
        return instance;
    }



    /**
     * Loads and parses anti-virus providers
     *
     * @return boolean ok or not ok
     */
    private boolean loadConfig() {

        File f = getConfigFile();
        boolean result = readConfigFile(f);
        if (!result) {
            LoggingFW.log(40000, this, decode("") + f);
            return false;
        }

        deleteInfected = getEmbeddedNodeValue(deleteInfectedTag).equals(decode(""));
        scanSizeLimit = getEmbeddedNodeValue(maxScanSizeTag, "");

        Node providersNode = goDeepAndGetElementNode(providersTag, 3);
        if (providersNode == null) {
            return true; // No specific scanners
        }

        NodeList list = providersNode.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            boolean enabled = getEmbeddedNodeValue(n, avEnabledTag).equalsIgnoreCase(decode(""));
            String name = getEmbeddedNodeValue(n, avNameTag);

            int type = getEmbeddedNodeValueInt(n, avTypeTag, 0);
            if (type == 0) {
                LoggingFW.log(30000, this, decode("") + f + decode("") + name);
                continue;
            }

            String configString = getDeeperXml(n, payloadTag, true);

            Scanner2 scanner = null;
            try {
                if (type == TYPE_DAEMON) {
                    scanner = new ClamAvScanner(configString, name, enabled);
                } else if (type == TYPE_EXECUTABLE) {
                    scanner = new CommandLineScanner(configString, name, enabled);
                } else if (type == TYPE_REMOTE) {
                    scanner = new IcapScanner(configString, name, enabled);
                } else {
                    LoggingFW.log(30000, this, decode(""));
                    continue;
                }
            } catch (InvalidInputException e) {
                LoggingFW.log(40000, this, decode("") + name + decode(""));
                continue;
            }
            providers.add(scanner);
        }

        return true;
    }


    private AntiVirusConfig() {
        File f = getConfigFile();
        if (f.exists()) {
            loadConfig();
        } else {
            configureDaemonProvider(false,  "localhost", 3310);
            configureRemoteProvider(false, "", "", 0);
            configureSingleFileProvider(false, null);
            saveConfig();
        }
    }
}
