/*
 * Scans a file by sending its whole contents over a socket to the configured host and port, then
 * turns the reply into a ScanResult. Host and port come either from an XML config or from the
 * direct constructor, and writeConfig writes them back under the same keys.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

/**
 * Client class for ClamAv
 */
public class ClamAvScanner extends ScannerBase implements Scanner2 {

	private static final String HOST_NAME_KEY = "hostName";
	private static final String PORT_KEY = "port";
	private String host;
	private int port;

	public void writeConfig(Document doc, Element root, String name) {
		XmlBuilder builder = new XmlBuilder(doc, root, name);
		builder.addText(HOST_NAME_KEY, host);
		builder.addText(PORT_KEY, port + "");
	}


	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns null while disabled. The host-and-port constructor never sets enabled, so such an
	 * instance needs setEnabled(true) before it scans. Every failure is caught and returned as an
	 * error message rather than thrown.
	 */
	public ScanResult scan(File f) {
		if (!enabled) {
			return null;
		}
		ScanResult ret = new ScanResult();
		SocketClient sc = new SocketClient(host, port);
		try {
			byte[] bytes = FileUtils.readBytes(f);
			StringBuffer reply = new StringBuffer();
			// A failed send returns a result with no error, virus name or infected flag set.
			if (!sc.sendAndLog(bytes, reply, f.getName())) {
				return ret;
			}

			String s = reply.toString();
			// The prefix test ignores case, but the cut is taken from the reply as it was
			// received.
			if (s.toLowerCase().startsWith(StringDecoder.decode(""))) {
				// drop the fixed-length reply prefix
				s = s.substring(7);
			}

			ret.setInfected(true);
			ret.setScannedFile(f);
			ret.setVirusName(s);
			return ret;
			
		} catch (FileNotFoundException e) {
			
			// FileNotFoundException has to be caught before IOException, its superclass, or this
			// branch would never run.
			ret.setErrorMessage(StringDecoder.decode("") +  f);
			
		} catch (IOException e) {
			
			ret.setErrorMessage(StringDecoder.decode("") +  f + StringDecoder.decode("") + e.getMessage());
			
		} catch (VelroniaException e) {
			
			ret.setErrorMessage(e.getMessage());
			
		} catch (Throwable t) {
			
			// Anything not caught above ends here, including unchecked exceptions and errors.
			ret.setErrorMessage(StringDecoder.decode("") +  t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
		return ret;
	}
	
	public int getScannerType() {
		return 1;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public ClamAvScanner(String config, String name, boolean enabled) throws InvalidInputException {
		XmlConfig x = new XmlConfig(config);
		if (!x.isLoaded()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		host = x.getValue(HOST_NAME_KEY);
		// 3310 is passed as the default for a missing or unreadable port value.
		port = FileUtils.parseIntOrDefault(x.getValue(PORT_KEY), 3310);

		this.name = name;
		this.enabled = enabled;
	}
	
	
	public ClamAvScanner(String host, int port) {
		this.name = "ClamAv";
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}
	
}
