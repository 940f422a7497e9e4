/*
 * Times four checkpoints separated by sleeps of known length with a performance tracker, then
 * prints the recorded descriptions and the worst records; nothing is asserted, so the test fails
 * only if a call throws.
 */
package com.velronia.commons.util;

import java.util.Iterator;

import junit.framework.TestCase;

public class StringListTest extends TestCase {

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Marks a sequence of timed checkpoints and prints the resulting report.
	 */
	public void testListSequence(){
		PerformanceTracker tracker = new PerformanceTracker(unnamed.h.k(""));
		// Waits of 1000, 500, 1500 and 200 ms give each checkpoint a distinct gap that can be
		// checked in the printed report.
		TGlob.sleep(1000);
		tracker.addRecord(unnamed.h.k(""));
		TGlob.sleep(500);
		tracker.addRecord(unnamed.h.k(""));
		TGlob.sleep(1500);
		tracker.addRecord(unnamed.h.k(""));
		TGlob.sleep(200);
		tracker.addRecord(unnamed.h.k(""));
		System.out.println(unnamed.h.k(""));
		// The raw iterator yields Object, so each description is cast to String.
		for (Iterator it = tracker.getRecordDescriptions().iterator(); it.hasNext();) {
			String label = (String) it.next();
			System.out.println(label);
		}
		System.out.println(unnamed.h.k(""));
		tracker.printWorstRecords();
	}
}
