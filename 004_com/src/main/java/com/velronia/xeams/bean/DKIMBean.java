package com.velronia.xeams.bean;

/**
 * A simple bean class to hold domain for which DKIM is applicable and to specify
 * whether it is active or not. Sorted by domain name.
 *
 */
public class DKIMBean implements Comparable<DKIMBean> {
	private String domainName;
	private boolean active;
	private String selector;
	public String getDomainName() {
		return domainName;
	}
	public boolean isActive() {
		return active;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	
	@Override
	public int compareTo(DKIMBean o) {
		return this.domainName.compareToIgnoreCase(o.domainName);
	}
	
	public String getSelector() {
		return selector;
	}
	public void setSelector(String selector) {
		this.selector = selector;
	}
	
}
