/*
 * Accumulates, for one recipient domain and its MTA-STS policy, how many deliveries succeeded and
 * how many failed under each reason code, along with the recipient and MX pattern passed with the
 * latest recorded failure. Callers bump counters through incrementSuccessCount and recordFailure
 * as results arrive, then read the totals, per-reason counts and report names of the codes when
 * building a TLS report.
 */
package com.velronia.xeams.mtasts;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.mtasts.assets.MtaStsPolicy;

public class DomainPolicyState {


	/**
	 * Reason codes double as indexes into failureCounts, so they must stay contiguous from 0.
	 */
	public static final int CERTIFICATE_EXPIRED           = 0;
	public static final int CERTIFICATE_HOST_MISMATCH     = 1;
	public static final int CERTIFICATE_NOT_TRUSTED       = 2;
	public static final int DANE_REQUIRED                 = 3;
	public static final int DNSSEC_INVALID                = 4;
	public static final int STARTTLS_NOT_SUPPORTED        = 5;
	public static final int POLICY_FETCH_ERROR            = 6;
	public static final int POLICY_INVALID                = 7;
	public static final int TLSA_INVALID                  = 8;
	public static final int VALIDATION_FAILURE            = 9;
	public static final int NO_FAILURE                    = 10;

	/**
	 * Sizes failureCounts and bounds every range check, so it must stay one above the highest
	 * code, here 10 + 1.
	 */
	public static final int REASON_COUNT                  = 11;

	private String domain;

	private MtaStsPolicy policy;

	/**
	 * MX Pattern to use in the report
	 */
	private String lastMxPattern;

	private String lastRecipient;

	private int successCount;

	/**
	 * One counter per reason code, all zero at construction.
	 */
	private int[] failureCounts = new int[REASON_COUNT];

	public DomainPolicyState (String domain, MtaStsPolicy policy) {
		this.domain = domain;	
		this.policy = policy;
	}

	/**
	 * Sums all eleven slots, including NO_FAILURE, which recordFailure accepts like any other
	 * in-range code.
	 */
	public int totalFailures() {
		int sum = 0;
		for ( int i : failureCounts ) {
			sum += i;
		}
		return sum;
	}

	/**
	 * Returns a name of the failure reason used by TLS Report
	 * 
	 * @param reason failure reason as listed in this class
	 * @return a String with a name corresponding to this error; otherwise,
	 *         returns empty string
	 */
	public String reasonName(int reason) {
		// Out-of-range codes and NO_FAILURE both yield an empty string, so callers can treat empty
		// as no reportable reason.
		if (reason < 0 || reason >= REASON_COUNT ) {
			return "";
		} else if ( reason == CERTIFICATE_EXPIRED ) {
			return "certificate-expired";
		} else if ( reason == CERTIFICATE_HOST_MISMATCH ) {
			return "certificate-host-mismatch";
		} else if ( reason == CERTIFICATE_NOT_TRUSTED ) {
			return "certificate-not-trusted";
		} else if ( reason == DANE_REQUIRED ) {
			return "dane-required";
		} else if ( reason == DNSSEC_INVALID ) {
			return "dnssec-invalid";
		} else if ( reason == STARTTLS_NOT_SUPPORTED ) {
			return "starttls-not-supported";
		} else if ( reason == POLICY_FETCH_ERROR ) {
			return "sts-policy-fetch-error";
		} else if ( reason == POLICY_INVALID ) {
			return "sts-policy-invalid";
		} else if ( reason == TLSA_INVALID ) {
			return "tlsa-invalid";
		} else if ( reason == VALIDATION_FAILURE ) {
			return "validation-failure";
		} else if ( reason == NO_FAILURE ) {
			return "";
		} else {
			return "certificate-not-trusted";
		}
	}

	public int getSuccessCount() {
		return successCount;
	}

	public String getDomain() {
		return domain;
	}

	public int recordFailure(int reason, String rcpt, String mxPattern) {
		// Rejecting an out-of-range code before any assignment leaves the last recipient and MX
		// pattern unchanged and avoids an array index error. The updated count is returned, so a
		// second POLICY_INVALID returns 2.
		if ( reason < 0 || reason >= REASON_COUNT ) {
			return 0;
		}

		lastRecipient = rcpt;

		lastMxPattern = mxPattern;

		failureCounts[reason]++;

		return failureCounts[reason];
	}

	public int getFailureCount(int reason) {
		if ( reason < 0 || reason >= REASON_COUNT ) {
			return 0;
		}
		return failureCounts[reason];
	}

	public String getLastMxPattern() {
		return lastMxPattern;
	}

	public String getLastRecipient() {
		return lastRecipient;
	}

	@Override
	public String toString() {
		// Debug form: the domain, the success count, then the eleven failure counts joined by
		// commas in code order.
		return domain		
				+ unnamed.h.k("")
				+ successCount
				+ unnamed.h.k("")
				+ TGlob.arrayToStr(failureCounts, ",");
	}

	public MtaStsPolicy getPolicy() {
		return policy;
	}

	/**
	 * Returns the count after incrementing, so the first success returns 1.
	 */
	public int incrementSuccessCount() {
		successCount++;
		return successCount;
	}

}
