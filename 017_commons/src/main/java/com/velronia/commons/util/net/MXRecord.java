package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

/**
 * Records sort by priority alone, lowest value first. Records with equal priority compare as
 * equal, so a sorted set keeps only one of them.
 */
public class MXRecord implements Comparable<MXRecord> {

	private String domainName;
	private String hostName;

	private int priority;
	private String ip;

	private boolean loadedFromLocalFile;

	/**
	 * Necessary for populating a list when loading records from a local file
	 */
	public MXRecord(){

	}


	public MXRecord(int priority, String domainName, String hostName, String ip) {
		this.priority = priority;
		this.domainName = domainName;
		this.hostName = hostName;
		this.ip = ip;
	}

	/**
	 * Populate with single line of DNS response that has been received from DNS server<br>
	 * e.g. 10 barracudanetworks.com
	 * @param dnsLine DNS responses for MX records must be in this format. Multiple lines not supported, which means if your response contains multiple lines, split them in single line each and then instantiate the MXRecord.
	 * @throws InvalidInputException
	 */
	public MXRecord(String  dnsLine) throws InvalidInputException {
		if(dnsLine == null || dnsLine.isEmpty()){
			throw new InvalidInputException("DNS line cannot be blank or null");
		}
		TokenHolder th = new TokenHolder(dnsLine, ' ', false);
		// -1 is also the parse-failure value, so a first token that is not a number, or is
		// literally -1, is rejected.
		this.priority = TGlob.strToInt(th.getTokenAt(0), -1);
		if(priority == -1){
			throw new InvalidInputException("Invalid priority for MX record");
		}
		// Only priority and host are set here; domain name and IP stay null.
		this.hostName = th.getTokenAt(1);
	}


	@Override
	public int compareTo(MXRecord o) {
		if(o.priority < priority){
			return 1;
		} else if(o.priority > priority){
			return -1;
		} else {
			return 0;
		}
	}


	public String getDomainName() {
		return domainName;
	}


	public String getHostName() {
		return hostName;
	}


	/**
	 * MX record will some times have "." as the last char
	 * @return
	 */
	public String getHostNameWithoutEndingDot(){
		if(hostName == null){
			return null;
		} else if(hostName.endsWith(".")){
			return hostName.substring(0, hostName.length()-1);
		} else {
			return hostName;
		}
	}


	public String getIp() {
		return ip;
	}


	public int getPriority() {
		return priority;
	}


	/**
	 * Reads the "domain,priority,host,ip" form that stringify writes. Returns false on fewer than
	 * four fields or a priority of -1, by which time the domain name is already overwritten.
	 */
	public boolean loadFromString(String csv){
		TokenHolder th = new TokenHolder(csv, ',', true);
		if(th.getTokenCount() < 4){ 
			return false;
		}
		this.domainName = th.getTokenAt(0);
		this.priority = th.getTokenAtAsInt(1, -1);
		if(priority == -1){
			return false;
		}
		this.hostName = th.getTokenAt(2);
		this.ip = th.getTokenAt(3);

		return true;
	}


	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}


	public void setHostName(String hostName) {
		this.hostName = hostName;
	}


	public void setIp(String ip) {
		this.ip = ip;
	}


	public void setPriority(int priority) {
		this.priority = priority;
	}


	public String stringify(){
		return domainName + "," + priority + "," + hostName + "," + ip;
	}


	@Override
	public String toString(){
		if(ip == null){
			return "";
		} else {
			return ip;
		}
	}


	public boolean isLoadedFromLocalFile() {
		return loadedFromLocalFile;
	}


	public void setLoadedFromLocalFile(boolean loadedFromLocalFile) {
		this.loadedFromLocalFile = loadedFromLocalFile;
	}


}
