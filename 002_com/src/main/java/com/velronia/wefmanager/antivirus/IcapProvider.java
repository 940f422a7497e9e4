/*
 * Sends a file to an ICAP service in request-modification mode through the toolarium ICAP client,
 * and reports it infected when the client throws ContentBlockedException. Host, port and service
 * name come from AntivirusManager or from a stored payload, and writeConfig writes them back for
 * the manager's saveConfig.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;
import com.github.toolarium.icap.client.ICAPClient;
import com.github.toolarium.icap.client.ICAPClientFactory;
import com.github.toolarium.icap.client.dto.ICAPHeaderInformation;
import com.github.toolarium.icap.client.dto.ICAPMode;
import com.github.toolarium.icap.client.dto.ICAPResource;
import com.github.toolarium.icap.client.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

public class IcapProvider extends ProviderBase implements ScanProvider {
	String host;
	int    port;
	String serviceName;
	
	private static final String SERVER_HOST_TAG = "serverHost";
	private static final String SERVER_PORT_TAG = "serverPort";
	private static final String SERVICE_NAME_TAG = "serviceName";


	
	@Override
	public int getType() {
		return AntivirusManager.ICAP_TYPE;
	}
	
	@Override
	public void writeConfig(Document document, Element element, String name) {
		LicenseBuilder b = new LicenseBuilder(document, element, name);
		b.putValue(SERVICE_NAME_TAG, serviceName);
		b.putValue(SERVER_HOST_TAG, host);
		b.putValue(SERVER_PORT_TAG, port + "");
	}
	
	public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
	
	
	@Override
	 public ScanResult scan(File file) {
		ScanResult r = new ScanResult();
		InputStream is = null;
		try {
			// The service name must be non-null here; leading and trailing spaces are stripped
			// before it is passed to the client.
			ICAPClient client = ICAPClientFactory.getInstance().getICAPClient(host, port, serviceName.trim());
			is = new FileInputStream(file);
			ICAPResource resource = new ICAPResource(file.getName(), is, file.length());
			client.validateResource(ICAPMode.REQMOD, resource);
			r.setInfected(false);
		} catch (IOException e) {
			r.setErrorMessage(StringDecoder.decode("") + e.getMessage());
		} catch (ContentBlockedException e) {
			// The threat text is built from two response headers: values held in names come before
			// those in list2, and each value is followed by a separator. When neither header has
			// values, the exception message is used instead.
			ICAPHeaderInformation h = e.getICAPHeaderInformation();
			List<String> list2 = h.getHeaderValues(StringDecoder.decode(""));
			List<String> names = h.getHeaderValues(StringDecoder.decode(""));
			StringBuffer total = new StringBuffer(); 
			
			if (names != null) {
				for (String s : names) {
					total.append(s).append(StringDecoder.decode(""));
				}
			}
			
			if (list2 != null) {
				for (String s : list2) {
					total.append(s).append(StringDecoder.decode(""));
				}
			}
			if (total.length() == 0) {
				r.setResult(e.getMessage());
			} else {
				r.setResult(total.toString());
			}
			r.setInfected(true);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
		}
		return r;
	}
	
	public void setHost(String host) {
        this.host = host;
    }
	
	public IcapProvider(String serviceName, String host, int port) {
		this.displayName = "ICAP Server";
		this.host = host;
		this.serviceName = serviceName;
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Rebuilds the provider from a stored payload. A port the parser cannot read becomes 0. An
	 * invalid payload throws AppCheckedException, which loadConfig turns into a skipped provider.
	 */
	public IcapProvider(String xml, String scannerName, boolean enabled) throws AppCheckedException {
		JsonResponse jsonResponse = new JsonResponse(xml);
		if (!jsonResponse.isValid()) {
			throw new AppCheckedException(StringDecoder.decode(""));
		}
		serviceName = jsonResponse.getString(SERVICE_NAME_TAG);
		host = jsonResponse.getString(SERVER_HOST_TAG);
		port = FileUtils.parseIntOrDefault(jsonResponse.getString(SERVER_PORT_TAG), 0);

		displayName = scannerName;
		this.enabled = enabled;
	}
}
