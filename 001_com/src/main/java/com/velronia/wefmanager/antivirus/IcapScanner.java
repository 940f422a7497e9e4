/*
 * Scanner that submits a file to an ICAP server in request-modification mode and treats a blocked
 * response as an infection. Host, port and service name come either from the constructor or from
 * an XML string whose serviceName, serverHost and serverPort entries writeConfig writes back. A
 * normal return from processResource counts as clean. ContentBlockedException counts as infected,
 * with the reported infection and violation header values as the result text, and an IOException
 * becomes an error message. The file stream is opened for each call and closed in finally.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.IcapClientFactory;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls an ICAP Server
 */
public class IcapScanner extends ScannerBase implements Scanner{

	String host; 
	String serviceName;
	int port;
	
	private static final String SERVICE_NAME = "serviceName";
	private static final String SERVER_HOST = "serverHost";
	private static final String SERVER_PORT = "serverPort";
	
	@Override
	public void writeConfig(Document doc, Element containerElement, String elementName) {
		XmlWriter xmlWriter = new XmlWriter( doc, containerElement, elementName);

		xmlWriter.addTextElement( SERVICE_NAME, serviceName);
		xmlWriter.addTextElement( SERVER_HOST, host);
		xmlWriter.addTextElement( SERVER_PORT, "" + port);
	}


	
	@Override
	public ScanResult scan(File file) {
		ScanResult result = new ScanResult();
		// serviceName is trimmed here, so it must be set to a non-null value before scan, or this
		// line throws NullPointerException.
		IcapClient icapClient = IcapClientFactory.getInstance().getClient(host, port, serviceName.trim());

		// Request modification
		// --------------------
		InputStream in = null;
		try {			
			in = new FileInputStream(file);
			// The file length is passed alongside the stream as the size of the resource.
			ICAPResource resource = new ICAPResource(
					file.getName(), in, file.length());

			icapClient.processResource(ICAPMode.REQMOD, resource);
			result.setInfected(false);
		} catch (IOException e) {
			result.setErrorMessage(unnamed.I.C("") + e.getMessage());			
		} catch (ContentBlockedException e) {
			// Collect the reported infections and violations from the response headers
			String key1 = "X-Violations-Found";
			String key2 = "X-Infection-Found";

			ICAPHeaderInformation iCAPHeaderInformation = e.getICAPHeaderInformation();
			List violations = iCAPHeaderInformation.getHeaderValues( key1);
			List infections = iCAPHeaderInformation.getHeaderValues( key2);
			
			StringBuffer bf = new StringBuffer();
			// Infections are appended before violations, and each value is followed by the same
			// separator.
			if( infections != null ){
				for( Iterator it = infections.iterator(); it.hasNext(); ){
					String item = (String)it.next();
					bf.append( item).append( unnamed.I.C(""));
				}
			}
			if( violations != null ){
				for( Iterator it = violations.iterator(); it.hasNext(); ){
					String item = (String)it.next();
					bf.append( item).append( unnamed.I.C(""));
				}
			}			
			// When neither header has any value, the exception message is used as the result, so
			// the infected result still has a description.
			if( bf.length() == 0 ){
				result.setResult(e.getMessage());
			}
			else{
				result.setResult(bf.toString());
			}
			result.setInfected(true);						
		}finally {
			// in stays null if opening the file failed, so only a stream that was actually opened
			// is closed. A failure while closing is logged and does not change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LoggingFW.log(30000, this, unnamed.I.C("") + e.getMessage());
				}
			}
		}
		return result;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	@Override
	public int getType(){
		// Type code 2 identifies this scanner kind.
		return 2;
	}
	
	/**
	 * This constructor leaves enabled at its default of false.
	 */
	public IcapScanner(String serviceName, String host, int port) {
		this.name = "ICAP Server";
		this.host= host;
		this.serviceName=serviceName;
		this.port=port;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public String getHost() {return host;}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	
	public IcapScanner(String xmlDocument, String name, boolean enabled) throws InvalidInputException {

		XmlConfig xc = new XmlConfig(xmlDocument);
		if( xc.isLoaded()==false) throw new InvalidInputException(unnamed.I.C(""));

		this.serviceName = xc.getValue(SERVICE_NAME);
		this.host = xc.getValue(SERVER_HOST);						
		// 0 is passed as the default value for the server port entry.
		this.port = FileUtil.parseIntOrDefault( xc.getValue( SERVER_PORT), 0);
		this.name = name;
		this.enabled=enabled;
	}



	public void setHost(String host) {
		this.host = host;
	}
}
