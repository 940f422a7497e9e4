/*
 * Holds one relay host's connection and credential settings and converts them to and from a single
 * pipe-separated configuration line. The string constructor reads eight fields and marks the
 * instance valid only when all are present. toString writes the same fields back in the same
 * order, passing the password through TGlob.encryptPassword. toMailConfig copies the settings into
 * a CustomAuthHeader for sending.
 */
package com.velronia.commons.util.net.smtp.relay;

import com.velronia.commons.net.mail.CustomAuthHeader;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;

/**
 * SmartHost combines host information and authentication information into one
 * property.
 * 
 */
public final class SmartHost {

	private String friendlyName;
    private String hostName;
    private int port;
	private String password;
	private String uid;
	private boolean integratedAuth;
    private boolean ssl;
    private boolean startTls;
    	
	/**
	 * Stays false for instances made with the no-argument constructor, since no setter changes it.
	 */
	private boolean valid = false; // Internal, used to hold whether this
									// instance is a valid instance or not.

	public SmartHost() {
	}

	/**
	 * Parses one stored configuration line. The fields are expected in the order
	 * the configuration is stored.
	 */
	public SmartHost(String host) {
		DelimitedList dl;
		
		// With fewer than eight fields the instance stays invalid with every field unset, and
		// callers such as SmartHostRegistry check isValid and drop it.
		if( (dl = new DelimitedList(host, "|", (byte) 0)).size() < 8 ) {
			valid = false;
			return;
		}

		friendlyName = dl.get(0);
		hostName = dl.get(1);
		// A non-numeric port throws NumberFormatException out of the constructor, because nothing
		// here catches it.
		port = Integer.parseInt(dl.get(2));
		uid = dl.get(3);
		password = dl.get(4);
		// A password longer than 16 characters is taken as the encrypted form and decrypted;
		// shorter ones are kept as written.
		if( password.length() > 16 ) {
			password = TGlob.decryptPassword(password, 16);
		}
		// Only the exact lowercase text true sets a flag, so TRUE or yes read as false; for
		// example a line ending 587|u|p|false|true|false gives port 587 with only startTls set.
		ssl 	 = dl.get(5).equals("true");
		startTls = dl.get(6).equals("true");	
		integratedAuth = dl.get(7).equals("true");
		valid = true;
	}
	
	/**
	 * @return the mail settings built from this smart host
	 */
    public final CustomAuthHeader toMailConfig() {
        CustomAuthHeader mc = new CustomAuthHeader();
        mc.setServer(password);
        mc.setPort(port);
        mc.user = hostName;
        mc.setPassword(uid);
        mc.setSecure(ssl);
        mc.setStarttls(startTls);
        // The header is marked valid whatever this instance's own valid flag holds.
        mc.markValid(true);
        return mc;
    }
    
    @Override
    public final boolean equals(Object obj) {
    	// Friendly names are compared case-sensitively here, while SmartHostRegistry.findHost
    	// matches them ignoring case.
    	if( obj instanceof SmartHost ) {
    		return friendlyName.equals(((SmartHost)obj).friendlyName);
    	}
    	return false;
    }

    public final String getFriendlyName() {
		return friendlyName;
	}

	public final String getHostName() {
		return hostName;
	}

	public final int getPort() {
		return port;
	}

	public final String getPassword() {
		return password;
	}

	public final String getUid() {
		return uid;
	}

	public final boolean isSsl() {
		return ssl;
	}

	public final boolean isStartTls() {
		return startTls;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setUid(String uid) {
		this.uid = uid;
	}

	public final void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public final void setStartTls(boolean startTls) {
		this.startTls = startTls;
	}

    @Override
    public final String toString() {
    	return
        friendlyName + "|" +
        hostName	 + "|" +
        port   		 + "|" +
        uid    		 + "|" +
        TGlob.encryptPassword(password, 16) + "|" +
        ssl    		+ "|" +
        startTls	+ "|" +
        integratedAuth;
    }
}
