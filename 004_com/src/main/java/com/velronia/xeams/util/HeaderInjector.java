package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.IpAddress;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

class HeaderInjector {

	short operator;  // OP_EQUALS, OP_ENDS_WITH, OP_STARTS_WITH or OP_EMPTY
	short injectorType;  // One of the TYPE_ constants of HeaderInjectorConfig
	String friendlyName;
	String searchFor;  // The value to match against
	String headerName; // The name of the header
	String headerValue;  // The value of the header
	final HeaderInjectorConfig owner;

	HeaderInjector(HeaderInjectorConfig injectorManager) {
		this.owner = injectorManager;
	}

	HeaderInjector(HeaderInjectorConfig injectorManager, String friendlyName, short injectorType, short operator, String searchFor, String headerName, String headerValue) throws InvalidInputException {

		owner = injectorManager;

		if (friendlyName == null || searchFor == null || injectorType <= 0 || injectorType > HeaderInjectorConfig.MAX_INJECTOR_TYPE) { 
			throw new InvalidInputException(StringDecoder.decode("") );  //$NON-NLS-1$
		}

		if (headerValue == null || headerValue.isEmpty()) { 
			throw new InvalidInputException(StringDecoder.decode("") );  //$NON-NLS-1$
		}
		
		if (headerName == null || headerName.isEmpty()) { 
			throw new InvalidInputException(StringDecoder.decode("") );  //$NON-NLS-1$
		}
		
		this.friendlyName = friendlyName;
		this.injectorType = injectorType;
		this.operator = operator;
		this.searchFor = searchFor;
		this.headerName = headerName;
		this.headerValue = headerValue;
	}

	boolean isValid() {
		if (friendlyName == null || friendlyName.isEmpty()) { 
			return false;
		}

		if (operator < 0 || operator > HeaderInjectorConfig.OP_EMPTY) { 
			return false;
		}
		
		if (injectorType <= 0 || injectorType > HeaderInjectorConfig.MAX_INJECTOR_TYPE) { 
			return false;
		}
		return true;
	}

	private boolean matches(String ip) {
		
		if (this.operator == HeaderInjectorConfig.OP_EMPTY) {
			if (ip != null && !ip.isEmpty()) {
				return false;  // String is not empty  
			}
			return true;
		}
		if (ip == null) { 
			return false;
		}

		if (operator == HeaderInjectorConfig.OP_EQUALS) {  
			return ip.equalsIgnoreCase(searchFor);
		}
		if (operator == HeaderInjectorConfig.OP_ENDS_WITH) {  
			return ip.endsWith(searchFor);
		}
		if (operator == HeaderInjectorConfig.OP_STARTS_WITH) {  
			return ip.startsWith(searchFor);
		}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof HeaderInjector) {
			HeaderInjector nIPItem = (HeaderInjector)object;
			return nIPItem.friendlyName.equals(this.friendlyName); 
		}
		return false;
	}
	
	private String buildHeaderLine() {
		return headerName + StringDecoder.decode("") + headerValue + "\r\n"; //$NON-NLS-1$ $NON-NLS-2$
	}
	
	/**
	 * 
	 * @param ip The IP address of the connecting client
	 * @param senderEmail The email address of the sender
	 * @param recipients The email addresses of the recipients
	 * @param header Header of the message
	 * @return Header lines to inject
	 */
	public String buildHeaders(String ip, String senderEmail, List<String> recipients, String header) {
		StringBuffer buffy = new StringBuffer();
		if (injectorType == HeaderInjectorConfig.TYPE_HOST) {  
			if (searchFor.indexOf('/') > 0) { 
				// This looks like a network address so do a match by network address
				if (IpAddress.matchesHost(ip, searchFor))  { 
					buffy.append(buildHeaderLine());
				}
			}
			else {
				if (matches(ip)) {
					buffy.append(buildHeaderLine());
				}
			}
		}
		if (injectorType == HeaderInjectorConfig.TYPE_RECIPIENT) {  
			if (matches(senderEmail))  {
				buffy.append(buildHeaderLine());
			}
		}
		if (injectorType == HeaderInjectorConfig.TYPE_SENDER) {  
			// We need to do a reverse lookup to get the sender's hostname
			String sender = DnsResolver.lookupPtrRecords(ip);
			if (matches(sender)) {
				buffy.append(buildHeaderLine());
			}			
		}
		if (injectorType == HeaderInjectorConfig.TYPE_HEADER) {  
			if (matches(header)) {
				buffy.append(buildHeaderLine());
			}			
		}
		if (injectorType == HeaderInjectorConfig.MAX_INJECTOR_TYPE && recipients != null) {  
			Iterator<String> it = recipients.iterator();
			String recipient;
			while (it.hasNext()) {
				recipient = it.next();
				if (matches(recipient))  {
					buffy.append(buildHeaderLine());
					return buffy.toString();
				}
			}
		}
		return buffy.toString();
	}	

	@Override
	public int hashCode() {
		return this.friendlyName.hashCode();
	}
}
