package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This object contains the settings for connecting to a mail account. This class is not thread safe.
 *
 */
public class ConnectionSettings {
	private String accountName;
	private String mailbox;
	private int port;
	private String host;
	private int timeout;
	private String username;
    private int protocol;
    private String server;
	private String displayName;
	private String password;
	private char mailType; // TYPE_OUTBOUND ('P') or TYPE_INBOUND ('I')
	private String replyTo;
    private Properties extraProperties; // Additional properties added to those built by buildProperties()
    private int encryptionMode;
    private boolean debugEnabled;

    /**
     * Indicates that this account is active
     */
    private boolean active;

    public static final int MODE_NONE = 0;
    public static final int MODE_SSL = 1;
    public static final int MODE_STARTTLS = 2;

	public static final char TYPE_INBOUND = 'I';
	public static final char TYPE_OUTBOUND = 'P';

	/**
	 * Returns the mail timeout
	 * @return int The timeout value.
     */
	public int getTimeout() {
		return timeout;
	}

    /**
     * Returns the user name as is; it does not decode it.
     */
    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setMailbox( String a ) {
        mailbox = a;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

	/**
	 * Indicates if the settings are 'valid'
	 */
	public boolean isComplete()
	{
		if( accountName == null || accountName.isEmpty() )
			return false;

		if( port <= 0 )
			return false;

		if( mailType != 'P' && mailType != 'I' )
			return false;

		if( username == null || username.isEmpty() )
			return false;

        if( server == null || server.isEmpty() )
            return false;

		return true;
	}

	public String getMailbox() { return mailbox; }

    public void setExtraProperties(Properties extraProperties) {
        this.extraProperties = extraProperties;
    }

    public void setPort( int a ) {
        port = a;
    }

    public void setDebugEnabled(boolean d) {
        debugEnabled = d;
    }

    public Properties getExtraProperties() {
        return extraProperties;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public boolean isActive() {
        return active;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public String getAccountName() {
		return accountName;
	}

    public void setUsername(String a) {
        username = a;
    }


	/**
     * Creates and returns the JavaMail properties object.
     * @return A properties object that was created using the information specified in this object.
     */
    public Properties buildProperties()
    {
        Properties p = new Properties();
        final String S = encryptionMode == MODE_STARTTLS ? "" : "";

        p.put(new StringBuilder(StringDecoder.decode(""))
                .append(S).append(StringDecoder.decode("")).toString(), mailbox);

        p.put(new StringBuilder(StringDecoder.decode(""))
                .append(S).append(StringDecoder.decode("")).toString(), String.valueOf(timeout));

        p.put(new StringBuilder(StringDecoder.decode(""))
                .append(S).append(StringDecoder.decode("")).toString(), StringDecoder.decode(""));

        p.put(new StringBuilder(StringDecoder.decode(""))
                .append(S).append(StringDecoder.decode("")).toString(), StringDecoder.decode(""));

        if( protocol == 2 )
        {
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));

            p.put(StringDecoder.decode(""), "");
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), "");
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        else if( protocol == 1 )
        {
            p.put(StringDecoder.decode(""), "");
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), "");

            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));

            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        else
        {
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            p.put(StringDecoder.decode(""), StringDecoder.decode(""));

            p.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        if( encryptionMode == MODE_SSL )
        {
            if( System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
                    .equalsIgnoreCase( StringDecoder.decode("") ) )
            {
                p.put(StringDecoder.decode(""), "");
                p.put(StringDecoder.decode(""), StringDecoder.decode(""));
            }

            p.put(new StringBuilder(StringDecoder.decode(""))
                    .append(S)
                    .append(StringDecoder.decode("")).toString(), StringDecoder.decode(""));
        }

        String proxy = System.getProperty(StringDecoder.decode(""));

        if( proxy != null && proxy.length() > 0 )
            p.put(new StringBuilder(StringDecoder.decode(""))
                    .append(S)
                    .append(StringDecoder.decode("")).toString(), proxy);

        if( debugEnabled )
            p.put(new StringBuilder(StringDecoder.decode(""))
                    .append(S)
                    .append(StringDecoder.decode("")).toString(), StringDecoder.decode(""));

        if( extraProperties != null && extraProperties.size() > 0 )
            p.putAll( extraProperties );

        return p;
    }

    /**
     * Creates an empty connection settings object
     */
	public ConnectionSettings() {
	    active = true;
	}

    /**
     * Builds a URL encoded address using this object.
     */
    public String buildEncodedAddress()
    {
        final String PROT = mailType == 'I' ?
                ((protocol == 2) ? "" : "") :
                ((protocol == 2) ? "" : "");

        String mail = new StringBuilder(String.valueOf(accountName)).append("").append(port).toString();
        String host;
        String name;

        try
        {
            host = URLEncoder.encode( server, "" );
            name = URLEncoder.encode( username, "" );
        }
        catch (UnsupportedEncodingException e)
        {
            host = server;
            name = username;
        }

        return new StringBuilder(String.valueOf(PROT))
                .append(StringDecoder.decode(""))
                .append(name)
                .append("")
                .append(host)
                .append(StringDecoder.decode("")).append( mail ).toString();
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setPassword( String a ) { password = a; }

    public void setActive( boolean active ) {
        this.active = active;
    }

    public char getMailType() {
		return mailType;
	}

    public void setMailType(char a) {
        mailType = a;
    }

	public void setAccountName( String a ) {
	    accountName = a;
	}

    /**
     * Creates a new connection settings object. The mailbox is set to the account name, the reply-to to the
     * user name and the display name to the server.
     *
     * @param accountName Value accessible via getAccountName()
     * @param port Value accessible via getPort()
     * @param host Value accessible via getHost()
     * @param username Value accessible via getUsername()
     * @param server Value accessible via getServer()
     * @param password Value accessible via getPassword()
     * @param mailType Value accessible via getMailType()
     * @param timeout Value accessible via getTimeout()
     * @param protocol Value accessible via getProtocol()
     * @param encryptionMode Value accessible via getEncryptionMode()
     */
    public ConnectionSettings(String accountName, int port, String host, String username, String server,
                              String password, char mailType, int timeout, int protocol, int encryptionMode )
    {
        this.accountName = accountName;
        this.mailbox = accountName;
        this.port = port;
        this.timeout = timeout;
        this.mailType = mailType;
        this.username = username;
        this.replyTo = username;
        this.server = server;
        this.displayName = server;
        this.protocol = protocol;
        this.password = password;
        this.encryptionMode = encryptionMode;
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Sets the mail timeout value.
     * @param a The timeout value.
     */
    public void setTimeout(int a) {
        timeout = a;
    }

    /**
     * Sets the encryption mode. See MODE_xyz constants for more information.
     * @param a The new encryption mode.
     */
    public void setEncryptionMode(int a) {
        encryptionMode = a;
    }

    private String oauthToken;
    private int authType;

    /** The OAuth2 access token sent with XOAUTH2, or null. */
    public String getOauthToken() { return oauthToken; }

    public void setOauthToken(String a) { oauthToken = a; }

    /** 3 means OAuth2 (XOAUTH2). */
    public int getAuthType() { return authType; }

    public void setAuthType(int a) { authType = a; }


    /**
     * Indicates if this object or account is ready for accessing the mail server.
     * @return Returns true if the mailbox is set and the timeout is positive.
     */
    public boolean isMailboxReady()
    {
        if( mailbox == null || mailbox.isEmpty() || timeout <= 0)
            return false;

        return true;
    }

}
