/*
 * Holds the settings for one LDAP connection and search, such as host, URLs, bind principal and
 * password, search base, filter, scope and attributes, filled through setters and read back
 * through getters. The fields are package-private, so classes in this package can read them
 * directly.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LdapConfig {

    String host;
    String name; 
    String principal;
    String socketFactory;
    String alias;
    String base;
    String password;
    /**
     * A set, so adding the same URL twice keeps one entry, and iteration does not follow insertion
     * order.
     */
    HashSet<String> urls = new HashSet<String>(); 
    List<String> attributes;
    String authType;
    String filter;
    String scope;
    
    //==================================================================== 
    // Setters
    //==================================================================== 

	public void addAttribute(String attribute) {
		// The list is created only on the first call, so getAttributes returns null until an
		// attribute has been added.
		if (attributes == null) {
			attributes = new ArrayList<String>();
		}
		attributes.add(attribute);
	}
    public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	public void addUrl(String url) {
    	urls.add(url);
    }
	public void setName(String name) {
		this.name = name;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setBase(String searchBase) {
		this.base = searchBase;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public void setSocketFactory(String socketFactory) {
		this.socketFactory = socketFactory;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public void setUnused(String attr) { /* Do nothing */}
	public void setScope(String scope) {
		this.scope = scope;
	}
    
    //==================================================================== 
    // Getters
    //==================================================================== 

	public String getAlias() {
		return alias;
	}
	/**
	 * Hands out the field itself rather than a copy.
	 */
	public List<String> getAttributes() {
		return attributes;
	}
	public String getAuthType() {
		return authType;
	}
	public String getBase() {
		return base;
	}
	public String getFilter() {
		return filter; 
	}
	public String getHost() {
		return host;
	}
	public String getName() {
		return name;
	}
	public String getPassword() {
		return password;
	}
	public String getPrincipal() {
		return principal;
	}
	public String getScope() {
		return scope;
	}
	public String getSocketFactory() {
		return socketFactory;
	}
	/**
	 * Returns a new array of the URLs in no defined order; it is empty when no URL was added.
	 */
	public Object[] getUrls() {
		return urls.toArray();
	}
	
	/**
	 * Reports only the name, which is null if setName was never called.
	 */
	public String toString() {
		return name;
	}
	
}
