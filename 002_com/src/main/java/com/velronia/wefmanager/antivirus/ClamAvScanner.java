/*
 * Scans one file by reading all of it into memory and sending its bytes and name over a socket to
 * a configured host and port, then turns the reply or any failure into a ScanResult. The host and
 * port come from a JSON string or from direct arguments, can be changed by setters, and
 * writeConfig writes them out under the same two keys.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.util.SocketRequest;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClamAvScanner extends ProviderBase implements ScanProvider {
	
	/**
	 * These key names are shared by writeConfig and the JSON constructor, so both sides use the
	 * same property names.
	 */
	private static final String PORT_KEY = "port";
	private static final String HOST_NAME_KEY = "hostName";
	private int port;
	private String hostName;

	@Override
	public void writeConfig(Document doc, Element parent, String nodeName) {
		LicenseBuilder builder = new LicenseBuilder(doc, parent, nodeName);
		builder.addProperty(HOST_NAME_KEY, hostName);
		builder.addProperty(PORT_KEY, port + "");
	}

	@Override
	public ScanResult scan(File file) {
		// A disabled scanner returns null rather than a ScanResult, so callers must check for
		// null.
		if (!enabled)
			return null;
		
		ScanResult s = new ScanResult();
		SocketRequest req = new SocketRequest(hostName, port);
		try {
			// The whole file is loaded before sending, so memory use grows with file size.
			byte[] fileBytes = FileUtils.readBytes(file.getPath());
			
			StringBuffer r = new StringBuffer();  // r == response from Clam AV
			boolean isSuccess = req.sendRequest(fileBytes, r, file.getName());
			// On a failed request the result goes back with no file, result text or error message
			// set by this method.
			if (!isSuccess) {
				return s;
			}
			
			// Interpret the response
			String message = r.toString();
			// When the lower-cased reply starts with the expected prefix, the first seven
			// characters are cut off and only the rest is stored as the result.
			if (message.toLowerCase().startsWith(unnamed.b.g(""))) {
				message = message.substring(7);
			}
			s.setInfected(true);
			s.setFile(file);
			s.setResult(message);
			
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is
			// its subclass and would otherwise be unreachable, which does not compile.
			s.setErrorMessage(unnamed.b.g("") + file);
			
		} catch (IOException e) {
			s.setErrorMessage(unnamed.b.g("")  + file + unnamed.b.g("") + e.getMessage());
			
		} catch (ErrorCodeException e) {
			s.setErrorMessage(e.getMessage());
			
		} catch (Throwable t) {
			// Any other Throwable, including Errors, becomes an error message with its class name,
			// so scan itself does not throw.
			s.setErrorMessage(unnamed.b.g("") + t.getClass().getName() 
					+ unnamed.b.g("")  + t.getMessage());
		}
		
		return s;
	}

	public int getPort() {
		return port;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Constructor
	 *  
	 * @param jsonConfig	Configuration string
	 * 
	 * @param displayName	Name to use for this instance
	 * 
	 * @param isEnabled		A flag to indicate whether or not to enable the instance 
	 * 
	 * @throws AppCheckedException if the configuration string can't be
	 * 		interpreted.
	 */
	public ClamAvScanner(String jsonConfig, String displayName, boolean isEnabled) throws AppCheckedException {
		JsonResponse response = new JsonResponse(jsonConfig);
		// A JSON string that is not valid stops construction with AppCheckedException.
		if (!response.isValid())
			throw new AppCheckedException(unnamed.b.g(""));
		hostName = response.getString(HOST_NAME_KEY);
		// 3310 is passed to FileUtils.parseInt as the fallback for the port text.
		port = FileUtils.parseInt(response.getString(PORT_KEY), 3310);
		this.displayName = displayName;
		this.enabled = isEnabled;
	}
	
	/**
	 * Constructor
	 */
	public ClamAvScanner(String hostName, int port) {
		// This constructor sets a fixed display name and leaves enabled untouched, so it keeps
		// whatever value the base class holds.
		this.displayName = "ClamAv";
		this.hostName = hostName;
		this.port = port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

}
