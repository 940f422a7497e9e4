/*
 * Carries one renewal attempt between RenewalManager's steps. buildRequest fills in the policy and
 * the user count, performRenewal adds the cost, payment and expiry, and submitRenewal reads them
 * to build the outgoing request. applyPayment lowers the cost at most once and marks the request
 * paid.
 */
package com.velronia.xeams.renewal;

import com.velronia.spamcheck.SpamCheckClient;

import unnamed.StringDecoder;

/**
 * Holds information required to build request for renewal
 */
public class RenewalRequest {

	public boolean active;

	/**
	 * Set to true once the payment discount has been applied
	 */
	public boolean paid;

	public boolean enabled=true;

	public String productCode;

	/** True when auto renewal is enabled */
	public boolean autoRenew;

	public int userCount;

	/**
	 * What the customer is paying us
	 */
	public float cost;

	public String licenseType;

	public String customerId;
	public long expiryDate;

	public String note;
	public String label;

	public String email;
	public String region;

	public SpamCheckClient paymentInfo;
	public boolean renewed;

	/**
	 * Joins autoRenew, cost, licenseType, active, customerId, userCount and expiryDate into one
	 * string, each after a decoded label.
	 */
	public String describe() {
		StringBuilder buf = new StringBuilder();

		buf.append(StringDecoder.decode(""));
		buf.append(autoRenew);

		buf.append(StringDecoder.decode("") );
		buf.append( cost);

		buf.append(StringDecoder.decode("") );
		buf.append( licenseType);

		buf.append(StringDecoder.decode("") );
		buf.append( active);

		buf.append(StringDecoder.decode("") );
		buf.append( customerId);

		buf.append(StringDecoder.decode("") );
		buf.append( userCount);

		buf.append(StringDecoder.decode("") );
		buf.append( expiryDate);

		return buf.toString();
	}

	public String message;

	public void applyPayment() {
		// The paid flag prevents a second discount. With result code 1, a flagged positive score
		// is a percentage: cost 800 with score 10 gives a discount of 80 and a cost of 720.
		// Otherwise the score is subtracted as a plain amount. The discount is stored through
		// setThreshold, and submitRenewal later sends it as the weight.
		if (paid==false) {
			if (paymentInfo != null) {
				if (paymentInfo.getResultCode() == 1) {
					float discount;
					if (paymentInfo.isFlagged() && paymentInfo.getScore() > 0) {
						discount = (cost * paymentInfo.getScore()) / 100;
					} else {
						discount = paymentInfo.getScore();
					}
					cost -= discount;
					paymentInfo.setThreshold(discount);
					paid = true;
				}
			}
		}
	}

}
