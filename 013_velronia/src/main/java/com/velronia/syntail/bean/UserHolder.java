/*
 * Holds one user's name, email, password and the list of folder bundles that user may access, and
 * renders that list as HTML revoke links. The list elements must be FileBundleHolder objects,
 * because getFoldersForHtml casts each one; every text value is passed through escapeHtml before
 * it goes into the markup.
 */
package com.velronia.syntail.bean;

import java.util.ArrayList;
import java.util.List;

public class UserHolder {
	
	private String fullName;
	private String email;
	private String password;
	private List associatedFolders = new ArrayList();	// List of folders that this user has access to. 
	
	/**
	 * With deepLink true, the other holder's list object itself is taken over, so later changes
	 * made through either holder show in both; with false, this holder keeps its own list.
	 */
	public void copy(UserHolder user, boolean deepLink) {
		fullName = user.fullName;
		email = user.email;
		password = user.password;
		if (deepLink) {
			associatedFolders = user.associatedFolders;
		}
	}
	
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public List getAssociatedFolders() {
		return associatedFolders;
	}
	public void setAssociatedFolders(List associatedFolders) {
		this.associatedFolders = associatedFolders;
	}
	/**
	 * An empty folder list yields an empty string. Each folder adds one anchor holding its pk and
	 * friendly name, followed by a line break.
	 */
	public String getFoldersForHtml() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<associatedFolders.size(); i++) {
			sb.append("<a href=\"app?operation=mngUsers&st=removeFB&email=").append(escapeHtml(email)).append("&pk=").
				append(((FileBundleHolder)associatedFolders.get(i)).getPkNumber()).append("\" title=\"Revoke access to '").
				append(escapeHtml(((FileBundleHolder)associatedFolders.get(i)).getFriendlyName())).
				append("' from this user\"><img src='images/removeFB.png' alt='Revoke access to ").append(escapeHtml(((FileBundleHolder)associatedFolders.get(i)).getFriendlyName())).append(" from this user'></a> ").
				append(escapeHtml(((FileBundleHolder)associatedFolders.get(i)).getFriendlyName())).append("<br>");
		}
		return sb.toString();
	}
	
	// Escapes characters that have a special meaning in HTML text and attributes
	private static String escapeHtml(String text) {
		// A null value becomes the literal text "null", just as StringBuffer.append would print
		// it.
		if (text == null) return "null";
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
}
