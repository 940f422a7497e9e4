/*
 * Scanner that sends a file's whole content over TCP to a scanning service at a configured host
 * and port, and turns the reply into a ScanResult. It is built either from an XML config string,
 * whose hostName and port entries writeConfig writes back, or directly from host and port. scan
 * reads the file into memory, sends it, drops a fixed prefix from the reply when present, and
 * stores the remaining text as the result. Every failure becomes an error message on the returned
 * result rather than an exception.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TcpRequestClient;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClamAvScanner extends ScannerBase implements Scanner{

	private static final String HOST_NAME = "hostName";
	private String host;
	private static final String PORT = "port";
	private int port;
	
	public String getHost() {
		return host;		
	}

	
	
	@Override
	public int getType(){
		// Type code 1; the test looks this scanner up by this number through findProvider.
		return 1;
	}
	
	@Override
	public ScanResult scan( File file ){
		
		// A disabled scanner returns null rather than a result, so callers must check for null.
		// The host-and-port constructor leaves enabled false, so such an instance returns null
		// here until setEnabled(true) is called.
		if( enabled == false ) return null;
		
		ScanResult result = new ScanResult();
		TcpRequestClient trc = new TcpRequestClient( host, port);
		try {
			byte[] buffer = FileUtil.readBytes(file);
			StringBuffer response = new StringBuffer();
			if( trc.sendRequest(buffer, response, file.getName()) == false ){
				// A false return from sendRequest yields a result with infected false and no error
				// message.
				return result; // error
			}
			
			String s = response.toString();
			if (  s.toLowerCase().startsWith(unnamed.I.C(""))) {
				// Only the characters after the first seven are kept, and only when the lowercased
				// reply starts with the prefix tested above.
				s = s.substring(7);
			}
			result.setInfected(true);
			result.setFile(file);
			result.setResult(s);
						
		} catch (FileNotFoundException e) {
			result.setErrorMessage(unnamed.I.C("") + file);
		} catch (IOException e) {
			result.setErrorMessage(unnamed.I.C("") + file + unnamed.I.C("") + e.getMessage());
		} catch (VelroniaException e) {
			result.setErrorMessage(e.getMessage());
		} catch (Throwable e) {
			result.setErrorMessage(unnamed.I.C("") + e.getClass().getName() + unnamed.I.C("") + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reads the configuration from the given XML; throws an exception if it cannot be loaded.
	 * 
	 * @param xmlDocument
	 * @throws InvalidInputException
	 */
	public ClamAvScanner(String xmlDocument, String name, boolean enabled) throws InvalidInputException {

		XmlConfig xc = new XmlConfig(xmlDocument);
		if( xc.isLoaded()==false) throw new InvalidInputException(unnamed.I.C(""));

		this.host =  xc.getValue(HOST_NAME);
		// 3310 is passed as the default value for the port entry.
		this.port = FileUtil.parseIntOrDefault( xc.getValue( PORT), 3310);
		this.name = name;
		this.enabled=enabled;
	}
	
	
	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}
	
	public ClamAvScanner(String host, int port) {
		this.name = "ClamAv";
		this.host= host;
		this.port=port;
		
	}
	
	@Override
	public void writeConfig( Document doc, Element containerElement, String elementName) {
		XmlWriter xmlWriter = new XmlWriter( doc, containerElement, elementName);

		xmlWriter.addTextElement( "hostName", host);
		xmlWriter.addTextElement( "port", "" + port);
	}


	public void setHost(String host) {
		this.host = host;
	}
}
