package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

/**
 * Extracts hostname and port from value specified.<br>
 * <br>
 * Examples:<br>
 * mail.microsoft.com from 'mail.microsoft.com' port 25<br>
 * mail.example.com:25 from 'mail.example.com' port 25<br>
 * 192.168.1.5:25 from '192.168.1.5' port 25<br>
 * fe80::3108:e3a6:87bc:ab58 froom 'fe80::3108:e3a6:87bc:ab58' port 25<br>
 * [fe80::3108:e3a6:87bc:ab58]:25 from 'fe80::3108:e3a6:87bc:ab58' port 25 or any other port<br>
 *<br>
 */
public class HostAndPort {

	/**
	 * Contains default port value if one is not provided.
	 */
	int port;
	String host;

	/**
	 * @param hostName host name or IP, optionally followed by ':' and a port number. IPv6 addresses with a port go within square brackets. Example - [fe80::3108:e3a6:87bc:ab58]:2500
	 * @param defaultPort alternate port to use if none was provided in hostName
	 */
	public HostAndPort(String hostName, int defaultPort) {
		this.port = defaultPort;
		this.host = hostName;
		parse(hostName);
	}

	public boolean parse(String smtpServer){
		// We will have to handle the case where host may be an IPv6 address such as [fe80::3108:e3a6:87bc:ab58] 
		// or there may be a port attached to it [fe80::3108:e3a6:87bc:ab58]:5000
		int colonCount = TGlob.getCharCount(smtpServer, ':');
		if (colonCount > 2 && smtpServer.startsWith("[")){
			// If the address is an IPv6 address, it will contain more than 2 colons
			int endingIPLoc = smtpServer.indexOf("]:");
			if (endingIPLoc>0){
				try {
					port = Integer.parseInt( smtpServer.substring( endingIPLoc + 2));
					host = smtpServer.substring(1, endingIPLoc);
					return true;
				} catch (NumberFormatException e) {
				}// end catch
			}// end if
		}

		/**
		 * Something like 192.168.1.5:25 or mail.microsoft.com
		 */
		if (smtpServer.indexOf(":")>0){
			// Something like 192.168.1.5:25
			TokenHolder tk = new TokenHolder(smtpServer, ":");
			if (tk.getTokenCount() == 2){
				smtpServer = tk.getTokenAt(0);
				try {
					port = Integer.parseInt( tk.getTokenAt(1, port + ""));
					host = smtpServer;
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}// end if
		return false;
	}


}
