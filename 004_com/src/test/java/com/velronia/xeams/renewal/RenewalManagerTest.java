/*
 * Tests renewal pricing and expiry text against license data supplied through system properties.
 * setTestProperties must run before LicenseManager2.reload so the reload sees the values, and
 * product 39 is selected before any pricing.
 */
package com.velronia.xeams.renewal;

import com.velronia.spamcheck.PaymentService;
import com.velronia.xeams.util.LicenseManager2;

import unnamed.StringDecoder;

import org.junit.Assert;
import org.junit.Test;

public class RenewalManagerTest {

	@Test
	public void testRenewalAmounts() {

		setTestProperties(false);
		LicenseManager2.getInstance().reload();
		PaymentService.getInstance().selectProduct(39);

		RenewalManager rnaMgr = new RenewalManager();
		MonthlyCost cost = rnaMgr.calculateCost(100);
		// For 100 users, the base annual cost is expected near 800 and the total near 76.67, each
		// within 0.02.
		Assert.assertEquals(800, cost.annualCostBase, 0.02);
		Assert.assertEquals(76.67, cost.annualCostTotal, 0.02);
	}

	private void setTestProperties(boolean alternate) {
		if (alternate) {
			System.setProperty("under.junit.serial.num", StringDecoder.decode(""));
			System.setProperty("under.junit.company.name", StringDecoder.decode(""));
			System.setProperty("under.junit.total.users", StringDecoder.decode(""));
		}
		else {
			System.setProperty("under.junit.serial.num", StringDecoder.decode(""));
			System.setProperty("under.junit.company.name", StringDecoder.decode(""));
			System.setProperty("under.junit.total.users", StringDecoder.decode(""));
		}
	}

	@Test
	public void testSerialLicense() {

		setTestProperties(true);
		LicenseManager2.getInstance().reload();
		PaymentService.getInstance().selectProduct(39);
		RenewalManager mgr = new RenewalManager();
		String expt = mgr.getExpiryDateText();
		Assert.assertEquals(StringDecoder.decode(""), expt);

		// After the serial property changes, the license is reloaded and a new manager prints its
		// expiry text; this second case makes no assertion.
		System.setProperty("under.junit.serial.num", StringDecoder.decode(""));

		LicenseManager2.getInstance().reload();
		RenewalManager mgr2 = new RenewalManager();

		System.out.println(mgr2.getExpiryDateText());
	}
}
