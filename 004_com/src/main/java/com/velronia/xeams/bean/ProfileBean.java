/*
 * Value holder for one profile entry: its name and id, recipient and sender strings, three int
 * settings named good, possible and junk, a position index and an inherited flag. Every field is
 * set through the constructor and can be changed later by its setter. The two ForHtml getters
 * return recipient and sender with a space inserted before each '|' separator.
 */
package com.velronia.xeams.bean;

public class ProfileBean {
	
	private String profileName;
	private String recipient;
	private String sender;
	private int profileId;
	private int index;
	private int good;
	private int possible;
	private int junk;
	private boolean inherited;
	
	/**
	 * The arguments do not follow the field order: index comes after junk and before inherited, so
	 * callers must match this order.
	 */
	public ProfileBean(String profileName, String recipient, String sender, int profileId, int good, int possible, int junk, int index, boolean inherited) {
		this.profileName = profileName;
		this.recipient = recipient;
		this.sender = sender;
		this.profileId = profileId;
		this.good = good;
		this.possible = possible;
		this.junk = junk;
		this.index = index;
		this.inherited = inherited;
	}

	public String getProfileName() {
		return profileName;
	}


	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}


	public String getRecipient() {
		return recipient;
	}


	public void setRecipient(String name) {
		this.recipient = name;
	}


	public String getSender() {
		return sender;
	}


	public void setSender(String sender) {
		this.sender = sender;
	}


	public int getGood() {
		return good;
	}


	public void setGood(int good) {
		this.good = good;
	}


	public int getJunk() {
		return junk;
	}


	public void setJunk(int junk) {
		this.junk = junk;
	}


	public int getProfileId() {
		return profileId;
	}


	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}


	public int getPossible() {
		return possible;
	}


	public void setPossible(int possible) {
		this.possible = possible;
	}

	/**
	 * @return Returns the index.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * @param index The index to set.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	
	public String getRecipientForHtml(){		
		return fixStringForViewing(this.recipient);
	}
	
	public String fixStringForViewing(String s){
		if(s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray()) {
			if(c == '|'){
				sb.append(' '); // Put a space in front of the separator char '|'
			}
			sb.append(c);
		}
		return sb.toString();		
	}
	
	public String getSenderForHtml(){		
		return fixStringForViewing(this.sender);

	}
	
	public boolean isInherited() {
		return inherited;
	}
	
    public void setInherited(boolean inherited) {
	this.inherited = inherited;
    }
	

}
