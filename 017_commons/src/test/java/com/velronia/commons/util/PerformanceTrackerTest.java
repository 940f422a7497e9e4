/*
 * Checks PerformanceTracker by recording four events after fixed sleeps, then printing them in
 * insertion order and sorted longest first; nothing is asserted, so the output has to be read by
 * eye.
 */
package com.velronia.commons.util;

import java.util.List;

import junit.framework.TestCase;

public class PerformanceTrackerTest extends TestCase {

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetRecordDescriptions() {

		PerformanceTracker tracker = new PerformanceTracker("Tester");

		// Each span is measured from the previous record, or from construction for the first, so
		// the spans are about 1000, 500, 1500 and 200 ms.
		TGlob.sleep(1000);
		tracker.addRecord("One - 1000");
		TGlob.sleep(500);
		tracker.addRecord("Two - 500");
		TGlob.sleep(1500);
		tracker.addRecord("Three - 1500");
		TGlob.sleep(200);
		tracker.addRecord("Four - 200");

		System.out.println("--------- Natural Order --------");

		List<String> records = tracker.getRecordDescriptions();

		for (String oneRec: records){
			System.out.println(oneRec);
		}

		System.out.println("--------- Worst Records --------");

		// Sorted by descending span, so the expected order is Three, One, Two, Four.
		tracker.printWorstRecords();
	}

}
