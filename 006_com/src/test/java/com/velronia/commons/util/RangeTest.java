/*
 * Unit tests that pin down how Paginator splits a list into pages: the first constructor argument
 * acts as the item count, the second as the page size, and the third chooses whether page 1 starts
 * at the end of the list. getPageStartIndex and getPageEndIndex are checked in both orders, and
 * getPageCount is checked for edge inputs.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class RangeTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRangeValues() {
		// With the third argument true, pages run from the end: for 150 items page 1 starts at 50
		// and page 2, the short remainder, starts at 0.
		assertEquals(0, new Paginator(1, 100, true).getPageStartIndex(1));
		assertEquals(0, new Paginator(50, 100, true).getPageStartIndex(1));
		assertEquals(0, new Paginator(99, 100, true).getPageStartIndex(1));
		assertEquals(50, new Paginator(150, 100, true).getPageStartIndex(1));
		assertEquals(0, new Paginator(150, 100, true).getPageStartIndex(2));
		assertEquals(1, new Paginator(100, 100, true).getPageStartIndex(2));
		assertEquals(0, new Paginator(101, 100, true).getPageStartIndex(2));
		assertEquals(1, new Paginator(101, 100, true).getPageStartIndex(1));

		assertEquals(0, new Paginator(1, 100, true).getPageEndIndex(1));
		assertEquals(49, new Paginator(50, 100, true).getPageEndIndex(1));
		// Asking for page 2 of a single-page list gives the same end index as page 1.
		assertEquals(49, new Paginator(50, 100, true).getPageEndIndex(2));
		// A fourth argument of true makes the end index one past the last item, so 50 items give
		// 50 here against 49 without it.
		assertEquals(1, new Paginator(1, 100, true, true).getPageEndIndex(1));
		assertEquals(50, new Paginator(50, 100, true, true).getPageEndIndex(1));
		assertEquals(50, new Paginator(50, 100, true, true).getPageEndIndex(2));

		assertEquals(0, new Paginator(150, 100, true).getPageStartIndex(2));
		assertEquals(49, new Paginator(150, 100, true).getPageEndIndex(2));
		// With 201 items in reverse order, page 1 covers 101 to 200, page 2 covers 1 to 100, and
		// page 3 holds only index 0.
		assertEquals(0, new Paginator(201, 100, true).getPageStartIndex(3));
		assertEquals(0, new Paginator(201, 100, true).getPageEndIndex(3));
		assertEquals(1, new Paginator(201, 100, true).getPageStartIndex(2));
		assertEquals(100, new Paginator(201, 100, true).getPageEndIndex(2));
		assertEquals(101, new Paginator(201, 100, true).getPageStartIndex(1));
		assertEquals(200, new Paginator(201, 100, true).getPageEndIndex(1));

		// In forward order, page n starts at (n - 1) times 100 when that page exists; for example,
		// page 2 of 150 items covers 100 to 149.
		assertEquals(0, new Paginator(1, 100, false).getPageStartIndex(1));
		assertEquals(0, new Paginator(50, 100, false).getPageStartIndex(1));
		assertEquals(0, new Paginator(99, 100, false).getPageStartIndex(1));
		assertEquals(0, new Paginator(150, 100, false).getPageStartIndex(1));
		assertEquals(100, new Paginator(150, 100, false).getPageStartIndex(2));
		assertEquals(0, new Paginator(100, 100, false).getPageStartIndex(2));
		assertEquals(100, new Paginator(101, 100, false).getPageStartIndex(2));
		assertEquals(0, new Paginator(101, 100, false).getPageStartIndex(1));

		assertEquals(0, new Paginator(1, 100, false).getPageEndIndex(1));
		assertEquals(49, new Paginator(50, 100, false).getPageEndIndex(1));
		assertEquals(49, new Paginator(50, 100, false).getPageEndIndex(2));
		assertEquals(1, new Paginator(1, 100, false, true).getPageEndIndex(1));
		assertEquals(50, new Paginator(50, 100, false, true).getPageEndIndex(1));
		assertEquals(50, new Paginator(50, 100, false, true).getPageEndIndex(2));

		assertEquals(100, new Paginator(150, 100, false).getPageStartIndex(2));
		assertEquals(149, new Paginator(150, 100, false).getPageEndIndex(2));
		// The third page of 201 items holds the single index 200.
		assertEquals(200, new Paginator(201, 100, false).getPageStartIndex(3));
		assertEquals(200, new Paginator(201, 100, false).getPageEndIndex(3));
		assertEquals(100, new Paginator(201, 100, false).getPageStartIndex(2));
		assertEquals(199, new Paginator(201, 100, false).getPageEndIndex(2));
		assertEquals(0, new Paginator(201, 100, false).getPageStartIndex(1));
		assertEquals(99, new Paginator(201, 100, false).getPageEndIndex(1));

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCountValues() {
		// The page count is the item count divided by the page size, rounded up, with a floor of
		// 1: a zero or negative count, or a page size of -1, still gives one page, while 103 items
		// give 2.
		assertEquals(1, new Paginator(-1, 100, true).getPageCount());
		assertEquals(1, new Paginator(3, 100, true).getPageCount());
		assertEquals(1, new Paginator(0, 100, true).getPageCount());
		assertEquals(1, new Paginator(99, 100, true).getPageCount());
		assertEquals(1, new Paginator(100, 100, true).getPageCount());
		assertEquals(2, new Paginator(103, 100, true).getPageCount());
		assertEquals(1, new Paginator(-1, -1, true).getPageCount());

		assertEquals(1, new Paginator(-1, 100, false).getPageCount());
		assertEquals(1, new Paginator(3, 100, false).getPageCount());
		assertEquals(1, new Paginator(0, 100, false).getPageCount());
		assertEquals(1, new Paginator(99, 100, false).getPageCount());
		assertEquals(1, new Paginator(100, 100, false).getPageCount());
		assertEquals(2, new Paginator(103, 100, false).getPageCount());
		assertEquals(1, new Paginator(-1, -1, false).getPageCount());
	}
}
