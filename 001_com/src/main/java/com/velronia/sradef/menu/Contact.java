/*
 * Plain holder for one contact's phone, address, name, company and active flag; each setter stores
 * its argument unchanged and each getter returns the field, with no checks.
 */
package com.velronia.sradef.menu;

/**
 * This class holds contact information
 */
public class Contact {
	private String phone;
	private String address;
	private String name;
	private String company;
	/**
	 * Stays false until setActive is called.
	 */
	private boolean active;

	public void setAddress(String address2) {
		this.address = address2;
	}

	public void setName(String name2) {
		this.name = name2;
	}

	public String getAddress() {
		return address;
	}

	public void setPhone(String phone2) {
		this.phone = phone2;
	}

	public String getCompany() {
		return company;
	}

	public boolean isActive() {
		return active;
	}

	public String getPhone() {
		return phone;
	}

	public void setCompany(String company2) {
		this.company = company2;
	}

	public String getName() {
		return name;
	}

	public void setActive(boolean active2) {
		this.active = active2;
	}
}
