package com.velronia.xeams.bean;

/**
 * Holds information about a domains to be delegated to an SMTP server
 * 
 *
 */
public class DelegatedSmtpConfigHolder {
	
	private String domainName;
	private String hostName;
	
	public final static int DT_LDAP = 2;
	public final static int DT_SMTP = 1;
	
	private int delType = DT_SMTP;

	private int port;
	
	public int getDelType() {
		return delType;
	}

	public int getPort() {
		return port <= 0 ? 25 : port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getHostName() {
		return hostName;
	}

	public DelegatedSmtpConfigHolder(String domainName, String hostName, int port) {
		super();
		this.domainName = domainName;
		this.hostName = hostName;
		this.port = port;
		this.delType = DT_SMTP;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setDelType(int delType) {
		this.delType = delType;
	}

}
