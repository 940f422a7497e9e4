package com.velronia.mail.convert;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

public class MailConfig {

	private boolean authRequired;
	private String baseUrl;
	private int timeoutMillis;
	private char connectionType;
	private int port;
	private String displayName;
	private String emailAddress;
	private boolean enabled;
	private String mailServer;
	private boolean useSsl;
	private String userName;
	private String password;
	private int securityMode;
	private String proxyHost;
	private Properties extraProperties;
	private String hostName;

	/**
	 * Creates an enabled configuration
	 */
	public MailConfig() {
		enabled = true;
	}

	/**
	 * Creates a configuration; the fifth and the last parameter are not used
	 */
	public MailConfig(String inServerHost, int inTimeoutMillis, String inEmailAddress, String inPassword, 
			          String ignorePassword, char inConnectionType, int inPort, boolean inUsesSsl, 
			          int inSecurityMode) {
		baseUrl = inServerHost;
		mailServer = inServerHost;
		timeoutMillis = inTimeoutMillis;
		port = inPort;
		connectionType = inConnectionType;
		emailAddress = inEmailAddress;
		displayName = inEmailAddress;
		password = inPassword;
		userName = inPassword;
		useSsl = inUsesSsl;
	}

	public void setMailServer(String mailServer) {
    	this.mailServer = mailServer;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

    public String buildConnectionString() {
    	StringBuilder connectionString = new StringBuilder();
    	String protocolString;
    	if (connectionType == 'I') {
        	protocolString =  StringDecoder.decode(""); //$NON-NLS-1$
    		if (useSsl) {
            	protocolString =  StringDecoder.decode(""); //$NON-NLS-1$
    		}
    	} else {
    		protocolString =  StringDecoder.decode(""); //$NON-NLS-1$
    		if (useSsl) {
    			protocolString =  StringDecoder.decode(""); //$NON-NLS-1$
    		}
    	}
    	// Now prepare username, password and connection URL
    	String pw;
    	String user;
		try {
			pw = URLEncoder.encode(this.password, "");
			user = URLEncoder.encode(emailAddress, "");
		} catch (UnsupportedEncodingException e) {
			// fall back to the raw values
			pw = this.password;
			user = emailAddress;
		}
    	connectionString.append(protocolString) 
    	.append( StringDecoder.decode("")).append(user)  //$NON-NLS-1$
    	.append( StringDecoder.decode("")).append(pw) //$NON-NLS-1$
    	.append( StringDecoder.decode(""))  //$NON-NLS-1$
    	.append(baseUrl) 
    	.append(StringDecoder.decode(""))
    	.append(timeoutMillis) 
    	;
    	return connectionString.toString();
    }

	/**
	 * Builds the mail session properties from this configuration
	 * @return the properties
	 */
	public Properties buildMailProperties() {
		Properties properties = new Properties();
		String smtps = securityMode == 2 ?  StringDecoder.decode("") :  StringDecoder.decode("");
		              
		properties.put( StringDecoder.decode("")+smtps+ StringDecoder.decode(""), this.mailServer);
		properties.put( StringDecoder.decode("")+smtps+ StringDecoder.decode(""), Integer.toString(port));//$NON-NLS-1$ //$NON-NLS-2$
		properties.put( StringDecoder.decode("")+smtps+ StringDecoder.decode(""), //$NON-NLS-1$
				         StringDecoder.decode(""));
		properties.put( StringDecoder.decode("")+smtps+ StringDecoder.decode(""),  //$NON-NLS-1$
				         StringDecoder.decode(""));
		if (this.useSsl) {
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""),   ""); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""),   ""); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""),   ""); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""),   ""); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (securityMode == 1) {
	    	if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
				properties.put(StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
				properties.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			properties.put( StringDecoder.decode("") + smtps + StringDecoder.decode(""),  StringDecoder.decode(""));
		}
		String hn = System.getProperty(StringDecoder.decode(""));
		if (null != hn && hn.length() > 0) {
			properties.put( StringDecoder.decode("")+smtps+ StringDecoder.decode(""), hn);
		}
		if (authRequired) {
			properties.put(StringDecoder.decode("")+smtps+ StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (null != extraProperties && extraProperties.size() > 0) {
			properties.putAll(extraProperties);
		}

		return properties;
	}

	/**
	 * @return the securityMode
	 */
	public int getSecurityMode() {
		return securityMode;
	}

	/**
	 * @param securityMode the securityMode to set
	 */
	public void setSecurityMode(int securityMode) {
		this.securityMode = securityMode;
	}

	/**
	 * @return the proxyHost
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * @return the extraProperties
	 */
	public Properties getExtraProperties() {
		return extraProperties;
	}

	/**
	 * @param timeoutMillis
	 */
	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * @param proxyHost the proxyHost to set
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Method getUserName.
	 * @return String
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Method setUserName.
	 * @param inUserName String
	 */
	public void setUserName(String inUserName) {
		this.userName = inUserName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Method setPassword.
	 * @param password String
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param extraProperties
	 */
	public void setExtraProperties(Properties extraProperties) {
		this.extraProperties = extraProperties;
	}

	/**
	 * @param connectionType
	 */
	public void setConnectionType(char connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * Method getEmailAddress.
	 * @return String
	 */
	public String getEmailAddress() {
		return this.emailAddress;
	}

	/**
	 * Method setEmailAddress.
	 * @param emailAddress String
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Method setBaseUrl.
	 * @param baseUrl String
	 */
	public void setBaseUrl(String baseUrl) {
	    this.baseUrl = baseUrl;
	}

	/**
	 * @param inHostName
	 */
	public void setHostName(String inHostName) {
		this.hostName = inHostName;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Method getConnectionType.
	 * @return char
	 */
	public char getConnectionType() {
		return this.connectionType;
	}

	/**
	 * Method setPort.
	 * @param port int
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Method isAuthRequired.
	 * @return boolean
	 */
	public boolean isAuthRequired() {
		return authRequired;
	}

	/**
	 * Method setAuthRequired.
	 * @param ar boolean
	 */
	public void setAuthRequired(boolean ar) {
		this.authRequired = ar;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the useSsl
	 */
	public boolean isUseSsl() {
		return useSsl;
	}

	/**
	 * Method setUseSsl.
	 * @param useSsl boolean
	 */
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	/**
	 * Method setDisplayName.
	 * @param displayName String
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Method getDisplayName.
	 * @return String
	 */
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Method getMailServer.
	 * @return String
	 */
	public String getMailServer()  {
		return this.mailServer;
	}

	public boolean isEnabled()  {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}
}
