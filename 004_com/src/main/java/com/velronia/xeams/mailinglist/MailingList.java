/*
 * Holds one mailing list's settings and member addresses as a mutable bean behind MailingListBean.
 * Members normally enter through addEmail, which validates, lowercases and deduplicates each
 * address. setEmails swaps in a caller's list with none of those checks. The constructor starts
 * name, description and list address as empty strings, so those getters return non-null text
 * before any setter runs.
 */
package com.velronia.xeams.mailinglist;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.xeams.bean.MailingListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class MailingList implements MailingListBean {
	private int listId;
	private String name;
	private String description;
	private boolean acceptAnonymously;
	private boolean allowAutoSubscription;
	private String listAddress;
	/**
	 * Entries added through addEmail are lowercase, and addEmail's duplicate check relies on that.
	 */
	private List<String> emails = new ArrayList<String>();
		
	private boolean modifyReplyToAddress;

	/**
	 * Adds if not added and valid, correctly formatted and distinct
	 */
	public boolean addEmail (String email) {
		
		// Null and anything EmailAddressUtil rejects are turned away before any lowercasing, so
		// toLowerCase is never called on null.
		if (email == null || EmailAddressUtil.isValidEmail(email) == false)
			return false;
		
		// Do not add yourself
		if (email.equalsIgnoreCase(listAddress))
			return false;

		// Already exists?
		if (emails.contains(email.toLowerCase()))
			return false;
		
		emails.add(email.toLowerCase());
		return true;
		
	}
	
	/**
	 * Sorts emails alphabetically
	 */
	public void sortEmails () {
		// Sorts in place by String natural order; entries that came through setEmails keep their
		// original case, which affects where they sort.
		Collections.sort (emails);
	}
	
	public boolean isModifyReplyToAddress() {
		return modifyReplyToAddress;
	}
	public MailingList() {
		
		description = "";
		acceptAnonymously = false;
		listAddress = "";
		name = "";

	}
	public List<String> getEmails() {
		// Returns the live list rather than a copy, so additions made through it skip addEmail's
		// checks.
		return emails;
	}

	public boolean isAllowAutoSubscription() {
		return allowAutoSubscription;
	}

	public void setListId (int id) {
		listId = id;
	}
	
	public String getName () {
		return name;
	}
	
	public void setListAddress (String address) {
		listAddress = address;
	}
	
	public int getListId () {
		return listId;
	}
	
	public String getListAddress () {
		return listAddress;
	}
	
	public String getReplyToAddress()
	{
		// Joins a leading double quote, the list name and the list address, with texts from
		// StringDecoder placed before and after the address.
		return "\"" + getName () + StringDecoder.decode("")+ getListAddress () + StringDecoder.decode("") ;
	}
	
	public void setName (String name) {
		this.name = name;
	}
	
	public boolean isAcceptAnonymously() {
		return acceptAnonymously;
	}
	public void setAllowAutoSubscription(boolean allowAutoSubscription) {
		this.allowAutoSubscription = allowAutoSubscription;
	}
	public String getDescription() {
		return description;
	}
	public void setModifyReplyToAddress(boolean modifyReplyToAddress) {
		this.modifyReplyToAddress = modifyReplyToAddress;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Stores the caller's list reference itself, so later addEmail and sortEmails calls act on
	 * that list, and its entries are neither validated nor lowercased.
	 */
	public void setEmails(List<String> emails) {
		this.emails = emails;
	}
	public void setAcceptAnonymously(boolean acceptAnonymously) {
		this.acceptAnonymously = acceptAnonymously;
	}
	
}
