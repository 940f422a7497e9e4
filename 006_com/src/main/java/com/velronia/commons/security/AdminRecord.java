/*
 * Holds one admin account in package-private fields that AdminLogins fills and reads; equality and
 * hashing use the exact, case-sensitive uid, unlike the case-insensitive lookups in AdminLogins.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;

import java.util.List;

class AdminRecord {
	String uid;
	String password;
	int level, role;
	long timestamp;
	String allowedIPs;
	
	/**
	 * Splits allowedIPs on "|" and trims each part.
	 */
	List<String> getAllowedIPList() {
		return CommonUtil.splitAndTrim(allowedIPs, "|");
	}
	
	@Override
	public int hashCode() {
		return uid.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof AdminRecord) {
			return ((AdminRecord) o).uid.equals(uid);
		} else {
			return false;
		}
	}
	
	AdminRecord() {
		
	}
	
	@Override
	public String toString() {
		return uid.toString();
	}
}
