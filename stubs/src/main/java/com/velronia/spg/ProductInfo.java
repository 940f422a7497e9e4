package com.velronia.spg;

/**
 * Stand-in for the payment gateway's answer to a purchase (part of the gateway client, not rebuilt): the gateway
 * is never reached, so an answer holds only its failure status and message; no licence, serial or date.
 */
public class ProductInfo {
	private final int status;
	private final String message;

	public ProductInfo(int status, String message) {
		this.status = status;
		this.message = message;
	}

	/** 1 when a licence was issued; -1 here. */
	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public long getExpirationDate() {
		return 0L;
	}

	public long getSuppExpDate() {
		return 0L;
	}

	public String getReceiptNum() {
		return "";
	}

	public String getCompanyName() {
		return "";
	}

	public String getSerialNumber() {
		return "";
	}

	public int getLicenseCount() {
		return 0;
	}
}
