/*
 * Tests ProductCostReader through two inner subclasses that override only getUrl and
 * getRootNodeName, so the reading and price logic under test is the base class's. Each test checks
 * that the reader is valid, that it holds the expected package count, and the discount figures of
 * packages with ids 1, 4 and 7. Other ids go unchecked.
 */
package com.velronia.commons.app;

import com.velronia.commons.misc.ProductCostReader;
import com.velronia.commons.misc.ProductPriceHolder;

import junit.framework.TestCase;

public class SyncrifyCostReaderTest extends TestCase {

	/**
	 * Inner, non-static classes, so each instance needs an enclosing test object. The test methods
	 * create them where this is available.
	 */
	class SampleCostReader extends ProductCostReader {
		protected String getUrl() {
			return "http://www.vendor.example/SyncrifyCost.xml";
		}
		protected String getRootNodeName() {
			return "SyncrifyCost";
		}
	}

	class SampleXeamsCostReader extends ProductCostReader {
		protected String getUrl() {
			return "http://www.vendor.example/XeamsCost.xml";
		}
		protected String getRootNodeName() {
			return "XeamsCost";
		}
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testXeamsPackages() {
		ProductCostReader reader = new SampleXeamsCostReader();
		assertTrue(reader.isValid());
		assertTrue(reader.getPackages().size() == 10);
		//
		for (int i = 0; i < reader.getPackages().size(); i++) {
			// Every element must be a ProductPriceHolder, or the cast fails the test with
			// ClassCastException.
			ProductPriceHolder onePackage = (ProductPriceHolder) reader.getPackages().get(i);
			// Run the test for 1 SYNC
			if (onePackage.getId() == 1) {
				// Id 1 must carry no discount, so its savings are zero and both prices match.
				assertEquals(Float.valueOf(onePackage.getDiscount()), Float.valueOf(0.0F));
				assertEquals(Float.valueOf(onePackage.getSavings()), Float.valueOf(0.0F));
				assertEquals(Float.valueOf(onePackage.getPriceWithDiscount()), Float.valueOf(onePackage.getPriceWithoutDiscount()));
			}
			//
			if (onePackage.getId() == 4) {
				// For this reader only the discount percentage of ids 4 and 7 is checked.
				assertEquals(Float.valueOf(50.0f), Float.valueOf(onePackage.getDiscount()));
			}
			//
			if (onePackage.getId() == 7) {
				assertEquals(Float.valueOf(65.0f), Float.valueOf(onePackage.getDiscount()));
			}
		}
	}

	public void testGetPackages() {
		ProductCostReader reader = new SampleCostReader();
		assertTrue(reader.isValid());
		assertTrue(reader.getPackages().size() == 7);
		//
		for (int i = 0; i < reader.getPackages().size(); i++) {
			ProductPriceHolder onePackage = (ProductPriceHolder) reader.getPackages().get(i);
			// Run the test for 1 SYNC
			if (onePackage.getId() == 1) {
				assertEquals(Float.valueOf(onePackage.getDiscount()), Float.valueOf(0.0F));
				assertEquals(Float.valueOf(onePackage.getSavings()), Float.valueOf(0.0F));
				assertEquals(Float.valueOf(onePackage.getPriceWithDiscount()), Float.valueOf(onePackage.getPriceWithoutDiscount()));
			}
			//
			if (onePackage.getId() == 4) {
				assertEquals(Float.valueOf(25.0f), Float.valueOf(onePackage.getDiscount()));
				// The figures agree with savings = price × discount / 100: 1225 × 25 / 100 =
				// 306.25, and 1225 − 306.25 = 918.75.
				assertEquals(Float.valueOf(306.25f), Float.valueOf(onePackage.getSavings()));
				assertEquals(Float.valueOf(1225.0f), Float.valueOf(onePackage.getPriceWithoutDiscount()));
				assertEquals(Float.valueOf(918.75f), Float.valueOf(onePackage.getPriceWithDiscount()));
			}
			//
			if (onePackage.getId() == 7) {
				assertEquals(Float.valueOf(60.0f), Float.valueOf(onePackage.getDiscount()));
				// Same relation: 4900 × 60 / 100 = 2940, and 4900 − 2940 = 1960.
				assertEquals(Float.valueOf(2940.0f), Float.valueOf(onePackage.getSavings()));
				assertEquals(Float.valueOf(4900.0f), Float.valueOf(onePackage.getPriceWithoutDiscount()));
				assertEquals(Float.valueOf(1960.0f), Float.valueOf(onePackage.getPriceWithDiscount()));
			}
		}
	}
}
