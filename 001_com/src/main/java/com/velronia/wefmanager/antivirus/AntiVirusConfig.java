package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.AlertNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Holds the antivirus scanner configuration, which is stored as an XML file in the configuration folder.
 */
public class AntiVirusConfig extends XmlDocumentHelper {

	private static final String PAYLOAD_TAG = "Payload";
	private static final String PROVIDER_TAG = "Provider";
	private static final String PROVIDERS_TAG = "Providers";
	private static final String DELETE_INFECTED_TAG = "deleteInfected";
	private static final String MAX_SCAN_SIZE_TAG = "maxScanSize";

	private static final String AV_CONFIG_TAG = "AvConfig";
	private static final String AV_TYPE_TAG = "AvType";
	private static final String AV_ENABLED_TAG = "AvEnabled";
	private static final String AV_NAME_TAG = "AvName";

	private static AntiVirusConfig instance = null;	

	// DO NOT CHANGE THE VALUES BELOW
	public static final int TYPE_COMMAND = 3;
	public static final int TYPE_SOCKET = 2;
	public static final int TYPE_TCP = 1;

	private boolean deleteInfected = false;
	private String maxScanSize = "";

	private List<Scanner> providers = new ArrayList<Scanner>();
	public static final String ANTI_VIRUS_TAG = "AntiVirus";	


	/**
	 * Loads the configuration file, or creates one with the default (disabled) providers if it does not exist.
	 */
	private AntiVirusConfig() {
		File file = getConfigFile();
		if ( file.exists() ) {
			loadConfig();
		} else {							// by default register the providers, all disabled
			setTcpProvider( false, "localhost", 3310);
			setSocketProvider(false, "", "", 0 );
			setSingleFileProvider(false, null);

			saveConfig();
		}
	}

	public Scanner findProvider( int pType ){
		for ( Scanner s : providers ) {
			if ( s.getType() == pType ) {
				return s;
			}
		}
		
		return null;
	}
	public List<Scanner> getEnabledProviders(){
		List<Scanner> list = new ArrayList<Scanner>();
		
		for ( Scanner s : providers ) {
			if ( s.isEnabled() ) {
				list.add( s );
			}
		}
		return list;
	} 

	/** Returns the providers.*/
	public List<Scanner> getProviders() {
		return providers;
	}

	/** Sets the maxScanSize.
	 * @param pMaxScanSize The maxScanSize to set.
	 */
	public void setMaxScanSize(String pMaxScanSize) {
		maxScanSize = pMaxScanSize;
	}

	/** Returns the deleteInfected.*/
	public boolean isDeleteInfected() {
		return deleteInfected;
	}

	/**
	 * Loads the configuration data and returns true.  If the file cannot be read it returns false. 
	 * 
	 * @return true or false 
	 */
	private boolean loadConfig() {

		File xmlFile = getConfigFile();
		if (!readConfigFile(xmlFile) ) {
			LoggingFW.log( 
					40000, 
					this, 
					StringDecoder.decode("") + xmlFile 
			);
			return false;
		}

		// Read the deleteInfected flag and set the field
		deleteInfected = getEmbeddedNodeValue(DELETE_INFECTED_TAG).equals( 
			StringDecoder.decode("")
		);

		// Set the maximum scan size
		maxScanSize = getEmbeddedNodeValue(MAX_SCAN_SIZE_TAG, "" );

		// Now read all the providers
		Node node = goDeepAndGetElementNode(PROVIDERS_TAG, 3);
		if ( node == null ) {
			// no providers have been configured
			return true;
		}

		// We are now at the next level where you may have one or more Provider tags.  lets read them up.
		NodeList nodes = node.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() != Element.ELEMENT_NODE) {
				continue;
			}

			// Now look for the necessary tags for each provider
			boolean enabled = getEmbeddedNodeValue(node, AV_ENABLED_TAG).equalsIgnoreCase(
				StringDecoder.decode("")
			);
			String vendorName = getEmbeddedNodeValue(node, AV_NAME_TAG);
			int type = getEmbeddedNodeValueInt(node, AV_TYPE_TAG, 0);

			// skip providers without a type
			if ( type == 0 ) {
				LoggingFW.log( 
						30000, 
						this,
						StringDecoder.decode("") + xmlFile + StringDecoder.decode("") + vendorName
				);				
				continue;
			}

			// Now ask for the embedded node that contains avPayload
			String xml = getDeeperXml(
				node,
				PAYLOAD_TAG, 
				true
			);
			try {
				Scanner provider;
				if ( type == TYPE_TCP ) {
					provider = new ClamAvScanner( xml, vendorName, enabled );
				} else if ( type == TYPE_COMMAND  ) {
					provider = new CommandLineScanner( xml, vendorName, enabled );
				} else if ( type == TYPE_SOCKET  ) {
					provider = new IcapScanner( xml, vendorName, enabled );
				} else{
					LoggingFW.log( 
							30000, 
							this,
							StringDecoder.decode("")
					);
					continue;
				}

				// Add this provider to the list
				providers.add( provider );
			} catch (InvalidInputException e) {
				LoggingFW.log( 
						40000, 
						this, 
						StringDecoder.decode("") + vendorName + StringDecoder.decode("")
				);				
			}
		}

		return true;
	}

	/** Sets the TCP provider.
	 * @param pEnabled Whether the provider is enabled.
	 * @param hostName 
	 * @param port 
	 */
	public void setTcpProvider(boolean pEnabled, String hostName, int port) {
		ClamAvScanner scanner = (ClamAvScanner)findProvider(TYPE_TCP);
		if ( scanner == null ) {
			scanner = new ClamAvScanner( hostName, port );
			providers.add( scanner );
		} else {
			scanner.setHost( hostName );
			scanner.setPort( port );
		}
		scanner.setEnabled(pEnabled);
	}

	/** Sets the deleteInfected.
	 * @param pDeleteInfected The deleteInfected to set.
	 */
	public void setDeleteInfected(boolean pDeleteInfected) {
		deleteInfected = pDeleteInfected;
	}

	/** Returns the maxScanSize.*/
	public String getMaxScanSize() {
		return maxScanSize;
	}

	private File getConfigFile(){
		return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") ); 
	}

	/**
	 * Returns the one and only instance of AntiVirusConfig.
	 * 
	 * @return the instance of AntiVirusConfig
	 */
	public static AntiVirusConfig getInstance() {
		if ( instance == null ) {
			instance = new AntiVirusConfig();
		}
		return instance;
	}

	public void notifyInfected(File pFile, HttpServletRequest pReq, ScanResult pScanResult, String pUserID ){
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode("")).append(pFile.getName()).append(StringDecoder.decode("")).append(pScanResult.getResult()).append(StringDecoder.decode(""));

		// Report the infection through the alert notifier
		AlertNotifier.getInstance().notifyIfEnabled(pReq, 7, sb.toString(), pUserID);
	}

	/**
	 * Scans the file with every enabled provider and returns the first infected result.  Returns null if no provider
	 * found an infection or if the file is larger than the maximum scan size.
	 * 
	 * @param pFile File to scan
	 * @return scanResult
	 */
	public ScanResult scanFile( File pFile ){
		if ( pFile.getName().equals(StringDecoder.decode("")) && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
			ScanResult result = new ScanResult();
			result.setFile(pFile);
			result.setInfected( true );
			result.setResult(StringDecoder.decode(""));
			return result;
		}
		
		long maxSize = FileUtil.parseSize( maxScanSize );
		if ( maxSize <= 0 ) {
			LoggingFW.log( 
					30000, 
					this, 
					StringDecoder.decode("")
			);
			maxSize = 1024 * 1024 * 5; // 5 MB default
		}
		if ( pFile.length() > maxSize ) { 		// Only a file that is not larger than the (configured) size will be passed on to the scanner. 
			return null;
		}

		// loop through all the providers
		for ( Scanner scanner : providers ) {
			if ( !scanner.isEnabled() ) {
				continue;
			}
			ScanResult result = scanner.scan( pFile );
			if ( result.isInfected() ) {
				return result;
			}
		}
		return null;
	}

	/** Sets the single file (command line) provider.
	 * @param pSingleFileProvider Whether the provider is enabled.
	 * @param executablePath Path of the scanner executable; a default path is used if null or empty.
	 */
	public void setSingleFileProvider(boolean pSingleFileProvider, String executablePath) {
		CommandLineScanner scanner = (CommandLineScanner)findProvider(TYPE_COMMAND);
		if ( !OSInfo.isWindows() ) {
			
			// If this is not windows, then just get the default scanner object in the list.  Or else create a new scanner with default values
			if ( scanner == null ) {
				String[] args = new String[]{""};
				scanner = new CommandLineScanner("", "", args, "");
				providers.add( scanner );
			}
			return;
		}

		String vendorName = StringDecoder.decode("");
		if ( executablePath == null || executablePath.isEmpty() ) {
			String executable = System.getenv(StringDecoder.decode(""));
			if ( executable == null ) {
				executable = StringDecoder.decode("");
			}
			executablePath = executable + FileUtil.FILE_SEPARATOR + StringDecoder.decode("");
		}

		// Check if the executable exists or not
		File exe = new File( executablePath );
		if ( !exe.exists() ) {
			String[] args = new String[]{""};
			scanner = new CommandLineScanner("", "", args, "");
			providers.add( scanner );

			LoggingFW.log(
					30000, 
					this, 
					StringDecoder.decode("") + executablePath
			);
			return;
		}

		String[] args = new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "$SINGLE_FILE", StringDecoder.decode("")};
		String resultRegex = StringDecoder.decode("");

		// Don't recreate the object rather reuse the default object that already existed
		if ( scanner == null ) {
			scanner = new CommandLineScanner(vendorName, executablePath, args, resultRegex );
			providers.add( scanner );
		} else {
			scanner.vendorName = vendorName;
			scanner.scannerPath = executablePath;
			scanner.arguments = args;
			scanner.resultRegex = resultRegex;
		}
		scanner.setEnabled(pSingleFileProvider);
	}

	/**
	 * Writes the current configuration to the configuration file.
	 */
	public void saveConfig() {
		document = createNewDocument();

		// Append the configuration tag and the primary elements under it such as deleteInfected and maxScanSize 
		Element avConfig = document.createElement(AV_CONFIG_TAG);
		document.appendChild(avConfig);

		// Create a deleteInfected node
		addElementWithValue( avConfig, DELETE_INFECTED_TAG, deleteInfected+"");

		// Create a maxSize node
		addElementWithValue( avConfig, MAX_SCAN_SIZE_TAG, maxScanSize);

		// Add wrapper for all the providers
		Element parentProvider = document.createElement(PROVIDERS_TAG);

		// Loop through each provider and then add a layer for each configuration provider
		for ( Scanner scanner : providers ) {

			// Create a top level provider
			Element element = document.createElement(PROVIDER_TAG);

			// Is Provider Enabled 
			addElementWithValue( element, AV_ENABLED_TAG, scanner.isEnabled()+"" );

			// Provider type
			addElementWithValue( element, AV_TYPE_TAG, scanner.getType()+"" );

			// Provider name
			addElementWithValue( element, AV_NAME_TAG, scanner.getVendorName() + "" );

			scanner.writeConfig( document, element, PAYLOAD_TAG );

			// Append the provider element to the providers tag
			parentProvider.appendChild( element );
		}

		// Append the providers tag to the configuration tag
		avConfig.appendChild( parentProvider );

		// Write the configuration file
		savePretty( getConfigFile() );
	}

	/** Sets the socket (ICAP) provider.
	 * @param pIcapProvider Whether the provider is enabled.
	 * @param serviceName 
	 * @param hostName 
	 * @param port 
	 */
	public void setSocketProvider(boolean pIcapProvider, String serviceName, String hostName, int port) {
		IcapScanner scanner = (IcapScanner)findProvider(TYPE_SOCKET);
		if ( scanner == null ) {
			scanner = new IcapScanner( serviceName, hostName, port );
			providers.add( scanner );
		} else {
			scanner.host = hostName;
			scanner.port = port;
			scanner.serviceName = serviceName;
		}
		scanner.setEnabled( pIcapProvider );		
	}
}
