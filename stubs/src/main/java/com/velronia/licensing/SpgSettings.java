package com.velronia.licensing;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.spg.VelroniaPaymentGateway;

/**
 * Stand-in for the file server's settings of the vendor's payment gateway (licence purchases and renewals: billing,
 * not rebuilt), on the gateway stand-in {@link VelroniaPaymentGateway}. It answers unpaid: no price (-1), no licence
 * validated, a licence request answers that the gateway cannot be reached; the billing record the purchase page hands
 * it is kept for that page to show again, never taken.
 */
public class SpgSettings {

	private static final SpgSettings instance = new SpgSettings();

	private LicenseRecord record;

	public static SpgSettings getInstance() {
		return instance;
	}

	/** Not available: the gateway cannot be reached. */
	public boolean isEnabled() {
		return VelroniaPaymentGateway.getInstance().isAvailable();
	}

	/** No price: the gateway cannot be reached. */
	public float lookupPrice(int userCount, String model, long expiry, String edition) {
		return VelroniaPaymentGateway.getInstance().getCost(userCount, model, expiry, edition);
	}

	/** No licence is validated. */
	public boolean validate(String company, String serial) {
		return VelroniaPaymentGateway.getInstance().isGrandfathered(company, serial);
	}

	/** Nothing is issued: the answer says the gateway could not be reached. */
	public LicenseStatus submit(OrderRequest request) {
		LicenseStatus status = new LicenseStatus();
		status.setAttempts(LicenseStatus.UNKNOWN);
		status.setServerMessage("The payment gateway cannot be reached");
		return status;
	}

	public LicenseRecord getRecord() {
		return record;
	}

	/** The record is kept for the purchase page, not taken: the gateway cannot be reached. */
	public void saveRecord(LicenseRecord record) throws InvalidInputException, VelroniaException {
		this.record = record;
		throw new VelroniaException("The payment gateway cannot be reached");
	}

	public void refresh() {
	}
}
