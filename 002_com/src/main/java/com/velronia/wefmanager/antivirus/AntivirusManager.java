/*
 * Holds the process-wide antivirus settings and the list of scan providers, and reads and writes
 * them as an XML document in a file under the server home directory. The first getInstance call
 * builds the singleton. If the file exists it is loaded; otherwise one provider of each of the
 * three types is registered, all disabled, and saved. Callers change providers through the
 * configure methods and persist them with saveConfig, which rebuilds the whole document from the
 * in-memory list. scanFile tries the enabled providers in list order and stops at the first one
 * that reports an infection.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.wefmanager.auth.AlertManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AntivirusManager extends XmlConfigBase {

	public static final String ANTI_VIRUS_SECTION = "AntiVirus";
	/**
	 * Type codes are stored in each provider's AvType element and mapped back to classes in
	 * loadConfig, which treats 0 as a missing type, so no provider may use 0.
	 */
	public static final int    SOCKET_TYPE = 1;
	public static final int    ICAP_TYPE = 2;
	public static final int    COMMAND_LINE_TYPE = 3;
	
	/**
	 * Providers are kept in insertion order, which is also the order scanFile tries them and
	 * saveConfig writes them. getProviders hands out this same list, not a copy.
	 */
	private List<ScanProvider> providers = new ArrayList<ScanProvider>();

	private static final String MAX_SCAN_SIZE_TAG = "maxScanSize";
	private static final String DELETE_INFECTED_TAG = "deleteInfected";
	private static final String AV_CONFIG_TAG = "AvConfig";
	private static final String PROVIDER_TAG = "Provider";
	private static final String PROVIDERS_TAG = "Providers";
	
	private static final String AV_TYPE_TAG = "AvType";
	private static final String AV_NAME_TAG = "AvName";
	private static final String AV_ENABLED_TAG = "AvEnabled";
	private static final String PAYLOAD_TAG = "Payload";
	
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static AntivirusManager instance = null;
	
	/**
	 * Kept as text and parsed on every scanFile call; a value that parses to zero or less falls
	 * back to 5 MB there.
	 */
	private String maxScanSize = "";
	private boolean deleteInfected = false;
	
	/**
	 * Private so that getInstance is the way in. On a first run with no config file, the defaults
	 * add one provider of each type and write them out, so later loads find all three.
	 */
	private AntivirusManager() {
		if (getConfigFile().exists()) {
			loadConfig();
		} else {
			configureSocketProvider(false, "localhost", 3310);
			configureIcapProvider(false, "", "", 0);
			configureCommandLineScanner(false, null);
			saveConfig();
		}
	}
	
	

	/**
	 * Updates the one socket-type provider in place, or creates and appends it when the list has
	 * none, then applies the enabled flag. Changes stay in memory until saveConfig.
	 */
	public void configureSocketProvider(boolean enabled, String host, int port) {
		ClamAvScanner p = (ClamAvScanner) getProviderByType(SOCKET_TYPE);
		if (p == null) {
			p = new ClamAvScanner(host, port);
			providers.add(p);
		} else {
			p.setHostName(host);
			p.setPort(port);
		}
		p.setEnabled(enabled);
	}

	public void configureIcapProvider(boolean enabled, String serviceName, String host, int port) {
		IcapProvider p = (IcapProvider) getProviderByType(ICAP_TYPE);
		if (p == null) {
			p = new IcapProvider(serviceName, host, port);
			providers.add(p);
		} else {
			p.setHost(host);
			p.setPort(port);
			p.setServiceName(serviceName);
		}
		p.setEnabled(enabled);
	}

	/**
	 * Only the path and the enabled flag come from the caller; the vendor name, argument list and
	 * result pattern are fixed. On an unsupported platform, or when the scanner file is absent,
	 * the method only makes sure a placeholder provider with empty fields exists and returns, so
	 * the enabled flag is not applied in those cases.
	 */
	public void configureCommandLineScanner(boolean enabled, String scannerPath) {
		CommandLineProvider p = (CommandLineProvider) getProviderByType(COMMAND_LINE_TYPE);
		
		if (!Platform.isSupported()) {
			if (p == null) {
				p = new CommandLineProvider("", "", new String[]{""}, "");
				providers.add(p);
			}
			return;
		}
		
		String vendorName = StringDecoder.decode("");
		// A null or empty path is replaced by a directory from an environment variable, or a fixed
		// fallback when the variable is unset, joined with a fixed file name.
		if (scannerPath == null || scannerPath.isEmpty()) {
			scannerPath = System.getenv(StringDecoder.decode(""));
			if (scannerPath == null) {
				scannerPath = StringDecoder.decode("");
			}
			scannerPath += FileUtils.SEPARATOR + StringDecoder.decode("");
		}
		
		if (!new File(scannerPath).exists()) {
			if (p == null) {
				p = new CommandLineProvider("", "", new String[]{""}, "");
				providers.add(p);
			}
			LoggingFW.log(30000, this, StringDecoder.decode("") + scannerPath);
			return;
		}

		// CommandLineProvider.scan swaps the placeholder entry for the absolute path of the file
		// being scanned.
		String[] arguments = new String[] {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), CommandLineProvider.SINGLE_FILE_PLACEHOLDER, StringDecoder.decode("")		
		};		
		String viRegex = StringDecoder.decode("");

		if (p == null) {
			p = new CommandLineProvider(vendorName, scannerPath, arguments, viRegex);
			providers.add(p);
		} else {
			p.vendorName = vendorName;
			p.scannerPath = scannerPath;
			p.arguments = arguments;
			p.resultRegex = viRegex;
		}
		
		p.setEnabled(enabled);
	}

	
	/**
	 * The document is rebuilt from scratch on each call, so anything in the file that these fields
	 * do not hold is dropped. Each provider becomes one Provider element with enabled, type and
	 * name values plus a payload that the provider writes itself.
	 */
	public void saveConfig() {
		document = newDocument();
		
		Element rootElement = document.createElement(AV_CONFIG_TAG);
		document.appendChild(rootElement);
		
		setValue(rootElement, DELETE_INFECTED_TAG, deleteInfected + "");
		setValue(rootElement, MAX_SCAN_SIZE_TAG , maxScanSize);
		Node listOfProviders = document.createElement(PROVIDERS_TAG);
		for (ScanProvider e : providers) {
			Element provider = document.createElement(PROVIDER_TAG);
			setValue(provider, AV_ENABLED_TAG, e.isEnabled() + "");
			setValue(provider, AV_TYPE_TAG   , e.getType() + "");
			setValue(provider, AV_NAME_TAG   , e.getDisplayName() + "");
			e.writeConfig(document, provider, PAYLOAD_TAG);
			listOfProviders.appendChild(provider);
		}
		
		rootElement.appendChild(listOfProviders);
		saveDocument(getConfigFile());
	}
	
	
	/**
	 * Its only caller here is the constructor. It appends to providers, so a second call would
	 * duplicate entries. Elements with type 0 or an unknown type, or whose payload constructor
	 * throws AppCheckedException, are logged and skipped; the rest are added in file order. It
	 * returns false only when the file cannot be loaded.
	 */
	private boolean loadConfig() {
		File file = getConfigFile();
		if (!loadDocument(file)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file);
			return false;
		}
		// deleteInfected needs an exact match with the decoded text, while the enabled flag below
		// is compared ignoring case.
		deleteInfected = getText(DELETE_INFECTED_TAG).equals(StringDecoder.decode(""));
		maxScanSize = getText(MAX_SCAN_SIZE_TAG, "");

		Node providersNode = getElement(PROVIDERS_TAG, 3);
		if (providersNode != null) {
			NodeList nodeList = providersNode.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node review = nodeList.item(i);
				// Text nodes between the Provider elements, such as whitespace, are skipped here.
				if (review.getNodeType() == Node.ELEMENT_NODE) {
					boolean iEnabled = getNodeText(review, AV_ENABLED_TAG).equalsIgnoreCase(StringDecoder.decode(""));
					String  providerName = getNodeText(review, AV_NAME_TAG);
					
					// A missing type reads as the default 0 and is rejected just below.
					int providerType = getNodeInt(review, AV_TYPE_TAG, 0);
					
					if (providerType == 0) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + providerName);
						continue;
					}
					
					String providerStringData = getNodeText(review, PAYLOAD_TAG, true);
					ScanProvider provider = null;
					try {
						if (providerType == SOCKET_TYPE) {
							provider = new ClamAvScanner(providerStringData, providerName, iEnabled);
						} else if (providerType == COMMAND_LINE_TYPE) {
							provider = new CommandLineProvider(providerStringData, providerName, iEnabled);
						} else if (providerType == ICAP_TYPE) {
							provider = new IcapProvider(providerStringData, providerName, iEnabled);
						} else {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
							continue;
						}
					} catch (AppCheckedException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + providerName + StringDecoder.decode(""));
						continue;
					}
					providers.add(provider);
				}
			}
		}
		return true;
	}


	/**
	 * Resolved afresh on each call from the ServerConfig home directory, so loads and saves follow
	 * any change to that path.
	 */
	private File getConfigFile() {
		ServerConfig serverConfig = ServerConfig.getInstance();
		String baseConfigPath = serverConfig.getHomeDirectoryPath();
		File file = new File(baseConfigPath , StringDecoder.decode(""));
		return file;
	}
	
	/**
	 * Returns a new list, so callers may change it without altering the manager's providers.
	 */
	public List<ScanProvider> getEnabledProviders() {
		List<ScanProvider> enabledOnes = new ArrayList<ScanProvider>();
		for (ScanProvider p : providers) {
			if (p.isEnabled()) {
				enabledOnes.add(p);
			}
		}
		return enabledOnes;
	}

	/**
	 * Returns the first provider with that type code, or null when there is none. The configure
	 * methods rely on this to keep one provider per type.
	 */
	public ScanProvider getProviderByType(int type) {
		for (ScanProvider p : providers) {
			if (p.getType() == type) return p;
		}
		return null;
	}

	/**
	 * The alert text is built from the file name and the scan result text and passed to
	 * AlertManager with event code 7 and the destination id.
	 */
	public void reportInfection(File file, HttpServletRequest req, ScanResult scanResult, String destId) {
		String moreInfo = StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + scanResult.getResult() + StringDecoder.decode("");
		AlertManager.getInstance().logAndAlert(req, 7, moreInfo, destId);
	}

	public void setDeleteInfected(boolean delete) {
		this.deleteInfected = delete;
	}
	
	public static AntivirusManager getInstance() {
		if (instance == null) {
			instance = new AntivirusManager();
		}
		return instance;
	}

	public boolean isDeleteInfected() {
		return deleteInfected;
	}
	
	public void setMaxScanSize(String maxScanSize) {
        this.maxScanSize = maxScanSize;
    }

	public String getMaxScanSize() {
		return maxScanSize;
	}
	public List<ScanProvider> getProviders() {
		return providers;
	}

	/**
	 * Returns the first infected result from the enabled providers, in list order. It returns null
	 * when the file is over the size limit, when no enabled provider flags it, or when none is
	 * enabled, so null does not prove a clean scan. Results that carry only an error message are
	 * not infected and are passed over.
	 */
	public ScanResult scanFile(File file) {
		// A fixed file name combined with a matching system property yields an infected result
		// without running any provider.
		if (file.getName().equals(StringDecoder.decode("")) && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			ScanResult s = new ScanResult();
			s.setFile(file);
			s.setInfected(true);
			s.setResult(StringDecoder.decode(""));
			return s;
		}
		long maxSize = com.velronia.commons.util.FileUtil.parseSize(maxScanSize);
		
		// Example: a maxScanSize that parses to 0 is logged and replaced by 5 * 1024 * 1024 =
		// 5,242,880 bytes.
		if (maxSize <= 0) {
			LoggingFW.log(30000, this, StringDecoder.decode("") );
			maxSize = 5 * 1024 * 1024;
		}
		
		// Files larger than the limit are not scanned at all and return null, just like a clean
		// file.
		if (file.length() > maxSize) {
			return null;
		}
		
		for (ScanProvider s : providers) {
			if (!s.isEnabled()) {
				continue;
			}
			ScanResult scanResult = s.scan(file);
			if (scanResult.isInfected()) {
				return scanResult;
			}
		}
		return null;
	}
}
