/*
 * Mutable holder passed along the renewal path: buildRequest fills the flags, edition, license
 * model and user count from the config, renewWithDiscount adds the price and expiry time,
 * submitLicenseRequest reads them to build the order, and saveLicense writes the registered,
 * active and edition state back into the config flags.
 */
package com.velronia.wefmanager.i;

/**
 * Holds the values of a license renewal request.
 */
public class RenewalRequest {

	public boolean active;
	public boolean enabled;
	public boolean registered;
	
	public float amount;
	/**
	 * saveLicense reads edition only when active is true.
	 */
	public String edition;
	public String licenseModel;
	public int userCount;
	public long expiryTime;

	public String key;

	public String comment;

	public String reference;

	public String description;

	public boolean autoRenew = true;

	public String token;

	public String label;

	public String costText;
	public String perUserCostText;
	public String fullCostText;
	public String billingTerm;
	public String supportTerm;
	public boolean hasUpgrade;
	public boolean extraOption;
	public boolean merge;
	public boolean cardMasked = true;
	
	/**
	 * Returns a description of this object for logging purposes
	 */
	public String describe(){
		String text = unnamed.I.C("")+registered+
					  unnamed.I.C("")+amount+
					  unnamed.I.C("")+edition+
					  unnamed.I.C("")+active+
					  unnamed.I.C("")+licenseModel+
					  unnamed.I.C("")+userCount+
					  unnamed.I.C("")+expiryTime;
		
		return text;
	}
}
