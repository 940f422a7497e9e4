package com.velronia.spg;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;

/**
 * Stand-in for the client of the vendor's payment gateway (licence purchases and renewals: billing, not
 * rebuilt). It answers unpaid: it is not available, quotes no price (-1), grandfathers no one and sells nothing;
 * the billing details the checkout page hands it are kept for that page to show again, never taken.
 */
public class VelroniaPaymentGateway {

	private static final VelroniaPaymentGateway instance = new VelroniaPaymentGateway();

	private PaymentHolder paymentHolder;

	public static VelroniaPaymentGateway getInstance() {
		return instance;
	}

	public boolean isAvailable() {
		return false;
	}

	/** No price: the gateway cannot be reached. */
	public float getCost(int userCount, String model, long expiry, String deployMode) {
		return -1f;
	}

	public boolean isGrandfathered(String serial, String key) {
		return false;
	}

	/** Nothing is bought: the answer says the gateway could not be reached. */
	public ProductInfo purchase(PurchaseHolder order) {
		return new ProductInfo(-1, "The payment gateway cannot be reached");
	}

	public PaymentHolder getPaymentHolder() {
		return paymentHolder;
	}

	public void setPaymentHolder(PaymentHolder paymentHolder) {
		this.paymentHolder = paymentHolder;
	}

	/** The billing details are not taken: the gateway cannot be reached. */
	public void savePaymentInfo() throws AppCheckedException, ErrorCodeException {
		throw new ErrorCodeException("The payment gateway cannot be reached");
	}
}
