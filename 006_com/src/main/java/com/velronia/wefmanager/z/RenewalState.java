/*
 * Plain mutable holder that LicenseRenewal.loadRenewalState fills from config, then
 * renewWithDiscount completes with price and expiry before purchaseLicense reads it.
 */
package com.velronia.wefmanager.z;

import unnamed.StringDecoder;

/**
 * Holds auto-renewal configuration state.
 */
public class RenewalState {
	public boolean enabled = true;

	public boolean autoRenew;

	public long expiryTime;

	public String planType;

	public boolean renewOnExpiry;

	public String email;

	public String plan;

	public int seatCount;

	/**
	 * Price after any percentage reduction, for example 200 with 10 gives 180; purchaseLicense
	 * returns null when it is zero or negative.
	 */
	public float amount;

	public String currency;

	public String reference;

	public boolean confirmed;

	public String product;
	
	public String customer;
	
	public String licenseKey;

	/**
	 * Returns a summary of the current state for logging.
	 */
	public String describe() {
		return StringDecoder.decode("") + autoRenew
				+ StringDecoder.decode("") + amount
				+ StringDecoder.decode("") + planType
				+ StringDecoder.decode("") + renewOnExpiry
				+ StringDecoder.decode("") + licenseKey
				+ StringDecoder.decode("") + seatCount
				+ StringDecoder.decode("") + expiryTime;
	}
}
