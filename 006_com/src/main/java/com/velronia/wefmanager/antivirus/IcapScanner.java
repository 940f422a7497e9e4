/*
 * Scans a file by sending it to an ICAP service in REQMOD mode, using a client built for the
 * configured host, port and service name. A normal return from execute counts as clean. A
 * ContentBlockedException counts as infected, and the virus name is built from its response
 * headers. Settings come either from an XML config or from a direct constructor, and writeConfig
 * writes them back under the same keys.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.icapclient.ICAPClient;
import com.velronia.icapclient.ICAPClientFactory;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

public class IcapScanner extends ScannerBase implements Scanner2 {

	private static final String SERVER_PORT_KEY = "serverPort";
	private static final String SERVICE_NAME_KEY = "serviceName";
	private static final String SERVER_HOST_KEY = "serverHost";

	int port;
	String host;
	String serviceName;

	public void setHost(String host) {
		this.host = host;
	}

	public int getScannerType() {
		return 2;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getHost() {
		return host;
	}
	
	public ScanResult scan(File file) {
		ScanResult scanResult  = new ScanResult();
		// The service name is trimmed before use, so whitespace around it in the config does not
		// reach the client.
		ICAPClient icapClient = ICAPClientFactory.getInstance().createClient(host, port, serviceName.trim()); //$NON-NLS-1$
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The resource carries the file's name, an open stream over the file and its length in
			// bytes.
			ICAPResource resource = new ICAPResource(file.getName(), fis, file.length());
			icapClient.execute(ICAPMode.REQMOD, resource);
			scanResult.setInfected(false);
		} catch (IOException e) {
			// This branch also covers a FileNotFoundException from opening the file. In that case
			// fis stays null and the finally block skips closing it.
			scanResult.setErrorMessage(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		} catch (ContentBlockedException e) {
			ICAPHeaderInformation icapHeaderInformation = e.getICAPHeaderInformation();
			List<String> violations = icapHeaderInformation.getHeaderValues("X-Violations-Found"); //$NON-NLS-1$
			List<String> infections = icapHeaderInformation.getHeaderValues("X-Infection-Found"); //$NON-NLS-1$
			StringBuffer sb = new StringBuffer();
			if (infections != null) {
				for (String s1 : infections) {
					// Infection values are appended before violation values, each followed by a
					// decoded separator string. For example, one infection value "A" and no
					// violations give "A" followed by that string.
					sb.append(s1).append(StringDecoder.decode("")); //$NON-NLS-1$
				}
			}
			if (violations != null) {
				for (String s1 : violations) {
					sb.append(s1).append(StringDecoder.decode("")); //$NON-NLS-1$
				}
			}
			// When neither header has values, the exception's own message becomes the virus name.
			if (sb.length() == 0) {
				scanResult.setVirusName(e.getMessage());
			} else {
				scanResult.setVirusName(sb.toString());
			}
			scanResult.setInfected(true);
		} finally {
			// The stream is closed on every path out of the try. A failure to close is only
			// logged, so the result already built is still returned.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
		return scanResult;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void writeConfig(Document doc, Element root, String name) {
		XmlBuilder builder = new XmlBuilder(doc, root, name);
		builder.addText(SERVICE_NAME_KEY, serviceName);
		builder.addText(SERVER_HOST_KEY, host);
		builder.addText(SERVER_PORT_KEY, port + "");
	}

	public IcapScanner(String serviceName, String host, int port) {
		name = "ICAP Server";
		this.host = host;
		this.serviceName = serviceName;
		this.port = port;
	}

	public IcapScanner(String config, String name, boolean enabled) throws InvalidInputException {
		XmlConfig x = new XmlConfig(config);
		if (!x.isLoaded()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.serviceName = x.getValue(SERVICE_NAME_KEY);
		this.host = x.getValue(SERVER_HOST_KEY);
		// Unlike ClamAvScanner, this constructor passes 0 as the default for a missing or
		// unreadable port.
		this.port = FileUtils.parseIntOrDefault(x.getValue(SERVER_PORT_KEY), 0);

		this.name = name;
		this.enabled = enabled;
	}
}
