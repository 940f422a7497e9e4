/*
 * Holds one contact's name parts, phone, note and modification time, and builds display text from
 * them. getFullName puts first, middle and last name into three fixed slots, and getModifiedText
 * turns the stored time into text.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

public class ContactRecord {

	private String prefix;
	private String firstName;
	private String middleName;
	private String lastName;
	private String phone;
	private String note;
	private long modified;

	
	public String getNote() {
		return this.note;
	}

	public void setLastName(String last) {
		lastName = last;
	}
	
	/**
	 * A time of zero or below counts as unset, so fixed text is returned and
	 * FileUtils.formatTimestamp is never called with it.
	 */
	public String getModifiedText() {
		if( modified <= 0) {
			return unnamed.b.g("");
		}
		return FileUtils.formatTimestamp(modified);
	}
		
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setModified(long d) {
		modified = d;
	}


	public void setFirstName(String nickName) {
		firstName = nickName;
	}

	public long getModified() {
		return modified;
	}

	/**
	 * A name part counts as present only when it is non-null and not just whitespace; a present
	 * part is written after a lead string, and a blank one is replaced by placeholder text. Fixed
	 * strings are added between the first and middle slots and between the middle and last slots,
	 * so the layout stays the same whichever parts are blank.
	 */
	public String getFullName() {
		StringBuffer sb = new StringBuffer();
		if( firstName != null && firstName.trim().length() != 0 && !firstName.equalsIgnoreCase("")) {
			sb.append(unnamed.b.g("")).append(firstName);
		}
		else {
			sb.append(unnamed.b.g(""));
		}
		sb.append(unnamed.b.g(""));
		if( middleName != null && middleName.trim().length() != 0 && !middleName.equalsIgnoreCase("")) {
			sb.append(unnamed.b.g("")).append(middleName);
		}
		else {
			sb.append(unnamed.b.g(""));
		}
		sb.append(unnamed.b.g(""));
		if( lastName != null && lastName.trim().length() != 0 && !lastName.equalsIgnoreCase("")) {
			sb.append(unnamed.b.g("")).append(lastName);
		}
		else {
			sb.append(unnamed.b.g(""));
		}
		return sb.toString();
	}

	public String getMiddleName() {
		return this.middleName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}
}
