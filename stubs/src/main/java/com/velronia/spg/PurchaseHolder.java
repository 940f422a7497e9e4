package com.velronia.spg;

/** Stand-in for the payment gateway's order (part of the gateway client, not rebuilt): what is bought, as the renewal fills it. */
public class PurchaseHolder {
	private final String company;
	private final String key;
	private final int userCount;
	private final float cost;
	private final String message;
	private final long expiry;
	private final long supportExpiry;
	private String description;
	private int authType;

	public PurchaseHolder(String company, String key, int userCount, float cost, String message, long expiry, long supportExpiry) {
		this.company = company;
		this.key = key;
		this.userCount = userCount;
		this.cost = cost;
		this.message = message;
		this.expiry = expiry;
		this.supportExpiry = supportExpiry;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}
}
