package com.velronia.commons.net.mail;

import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Represents the custom authentication header.
 * 
 */
public final class CustomAuthHeader {
	
	public String user;
	private String password;
	private String server;
	private int port;
	private boolean secure;
	private boolean starttls;
	private boolean valid;
	
	/**
	 * Both parsing and toString split fields on this separator, so a field value that contains it
	 * breaks into extra fields.
	 */
	private String separator = System.getProperty ("velronia.custom.cred.term", "|||");
	
	public CustomAuthHeader () {
		valid = false;
	}
	
	/**
	 * Reads the X-SMCustomAuth header from the given message.
	 * @param raw the message to read the header from
	 */
	public CustomAuthHeader (RawMessage raw) {
		
		String headerBlock = raw.getHeaderBlock();
    	try {
			InternetHeaders ih = new InternetHeaders (TGlob.strToInputStream (headerBlock));
			// Several X-SMCustomAuth headers are joined with "|||"; null means the header is
			// absent and the object stays invalid.
			String credStr = ih.getHeader ("X-SMCustomAuth", "|||");
			valid = false;
						
			if (credStr != null) {
				credStr = credStr.trim ();
				DelimitedList dl = new DelimitedList (credStr, separator, (byte) 0);
				// Fields are user, password, server, port, secure, starttls. Extra fields are
				// ignored, and fewer than six leave the header invalid.
				if (dl.count () >= 6) {
					this.user = dl.get (0);
					this.password = dl.get (1);
					this.server = dl.get (2);
					// A non-numeric port throws NumberFormatException out of the constructor,
					// after user, password and server are already set.
					this.port = Integer.parseInt (dl.get (3));
					// Only the exact text "1" means true; anything else is false.
					this.secure = dl.get (4).equals ("1");
					this.starttls = dl.get (5).equals ("1");
					valid = true;
				}
			}			
    	}
        catch (MessagingException me) {
        	// The header stays invalid
        }		
	}

	/**
	 * Returns the X-SMCustomAuth line ready to use the InternetHeaders.append ()
	 * @return the line
	 */
	public final String toHeaderLine () {
		
		return "X-SMCustomAuth: " + toString ();
	}
	
	/**
	 * Gets the server
	 * @return Returns the server.
	 */
	public final String getServer() {
		return server;
	}
	/**
	 * Gets the port
	 * @return Returns the port.
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * Gets the password
	 * @return Returns the password.
	 */
	public final String getPassword() {
		return password;
	}
	/**
	 * Returns true if SSL is being used 
	 * @return Returns the secure.
	 */
	public final boolean isSecure() {
		return secure;
	}
	/**
	 * Returns true if STARTTLS is being used
	 * @return Returns the starttls.
	 */
	public final boolean isStarttls() {
		return starttls;
	}
	
	/**
	 * Returns true if this is a proper header 
	 */
	public final boolean isValid() {
		return valid;
	}
	
	/**
	 * Sets the server
	 * @param server The server to set.
	 */
	public final void setServer(String server) {
		this.server = server;
	}

	/**
	 * Sets the port 
	 * @param port The port to set.
	 */
	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets the password
	 * @param password The password to set.
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets whether this is a secure connection 
	 * @param secure The secure to set.
	 */
	public final void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Sets whether TLS is on
	 * @param starttls The starttls to set.
	 */
	public final void setStarttls(boolean starttls) {
		this.starttls = starttls;
	}

	/**
	 * Marks the header as valid; the argument is ignored.
	 */
	public final void markValid(boolean v) {

		valid = true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		
		// The field order and the 1/0 flags match the constructor's parsing, so a line written
		// here reads back the same. Null fields are written as "null".
		return user + separator + password + separator + server + separator + port + separator + (secure ? "1" : "0") + separator + (starttls ? "1" : "0");
	}
}
