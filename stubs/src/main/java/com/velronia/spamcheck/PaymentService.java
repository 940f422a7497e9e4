package com.velronia.spamcheck;

/**
 * Stand-in for the vendor's payment and licence-issuing service, which is not rebuilt. It answers
 * unpaid: it quotes no price (-1), issues no licence and extends no expiry; the payment details the
 * purchase pages hand it are only kept for them to show again.
 */
public class PaymentService {

	private static final PaymentService INSTANCE = new PaymentService();

	private ScanReport paymentInfo;
	private int product;

	public static PaymentService getInstance() {
		return INSTANCE;
	}

	public static PaymentService getService() {
		return INSTANCE;
	}

	public void selectProduct(int product) {
		this.product = product;
	}

	public void setProduct(int product) {
		this.product = product;
	}

	/** No price: the service cannot be reached. */
	public float getCost(int userCount, String customerId, long expiry, String licenseType) {
		return -1f;
	}

	public long computeExpiry(String licenseType, long proposedStart) {
		return proposedStart;
	}

	/** No licence is issued. */
	public LicenseInfo submit(ScanSettings settings) {
		return null;
	}

	public LicenseInfo issueLicense(ScanSettings settings) {
		return null;
	}

	/** The service's last answer: it holds no payment order. */
	public Response getLastResponse() {
		return new Response();
	}

	public static class Response {
		public String getMessage() {
			return "";
		}
	}

	public boolean isAvailable() {
		return false;
	}

	public void store(ScanReport info) {
		paymentInfo = info;
	}

	public void save(ScanReport info) {
		paymentInfo = info;
	}

	public void commit() {
	}

	public ScanReport getPaymentInfo() {
		return paymentInfo;
	}

	public ScanReport getReport() {
		if (paymentInfo == null) {
			paymentInfo = new ScanReport();
		}
		return paymentInfo;
	}

	public void purge() {
		paymentInfo = null;
	}

	public void reset() {
		paymentInfo = null;
		product = 0;
	}
}
