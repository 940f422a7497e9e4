/*
 * Pins the arithmetic of Pager, built from an item count, a page size, a mode flag and sometimes a
 * fourth flag. The page count is the item count divided by the page size, rounded up, with at
 * least one page. With true, page 1 ends at the end of the list and later pages step back toward
 * index 0; with false, pages run forward from index 0.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class PaginatorTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPageCount() {
		// -1, 0 and 99 items, and even a page size of -1, still give one page; 103 items at 100
		// per page round up to 2.
		assertEquals(1, new Pager(-1, 100, true).getPageCount());
		assertEquals(1, new Pager(3, 100, true).getPageCount());
		assertEquals(1, new Pager(0, 100, true).getPageCount());
		assertEquals(1, new Pager(99, 100, true).getPageCount());
		assertEquals(1, new Pager(100, 100, true).getPageCount());
		assertEquals(2, new Pager(103, 100, true).getPageCount());
		
		assertEquals(1, new Pager(-1, -1, true).getPageCount());

		assertEquals(1, new Pager(-1, 100, false).getPageCount());
		assertEquals(1, new Pager(3, 100, false).getPageCount());
		assertEquals(1, new Pager(0, 100, false).getPageCount());
		assertEquals(1, new Pager(99, 100, false).getPageCount());
		assertEquals(1, new Pager(100, 100, false).getPageCount());
		assertEquals(2, new Pager(103, 100, false).getPageCount());
		
		assertEquals(1, new Pager(-1, -1, false).getPageCount());
	}
	
	/**
	 *	Unit test for page offsets, which is the actual viewport offset into a list
	 */
	
	public void testPageOffsets() {
		
		// In the true mode page 1 holds the last full page: with 150 items it starts at 50, and
		// page 2, the short one, spans 0 to 49.
		assertEquals( 0, new Pager(1, 100, true).getPageOffset(1));
		assertEquals( 0, new Pager(50, 100, true).getPageOffset(1));
		assertEquals( 0, new Pager(99, 100, true).getPageOffset(1));
		assertEquals( 50, new Pager(150, 100, true).getPageOffset(1));
		assertEquals( 0, new Pager(150, 100, true).getPageOffset(2));
		
		assertEquals( 1, new Pager(100, 100, true).getPageOffset(2));
		assertEquals( 0, new Pager(101, 100, true).getPageOffset(2));
		assertEquals( 1, new Pager(101, 100, true).getPageOffset(1));
		
		// End of offset (zero)
		assertEquals( 0, new Pager(1, 100, true).getPageEnd(1));
		// getPageEnd returns count minus one, 49 for 50 items, when the count is below one page
		// size; passing true as the fourth argument makes it return the count itself, 50.
		assertEquals( 49, new Pager(50, 100, true).getPageEnd(1));
		assertEquals( 49, new Pager(50, 100, true).getPageEnd(2));

		// End of offset (non zero)
		assertEquals( 1, new Pager(1, 100, true, true).getPageEnd(1));
		assertEquals( 50, new Pager(50, 100, true, true).getPageEnd(1));
		assertEquals( 50, new Pager(50, 100, true, true).getPageEnd(2));
	
		// End of last page
		assertEquals( 0, new Pager(150, 100, true).getPageOffset(2));
		assertEquals( 49, new Pager(150, 100, true).getPageEnd(2));

		
		
		// Boundary - jumping boundary by 1 on pedantic mode
		assertEquals( 0, new Pager(201, 100, true).getPageOffset(3));
		// With 201 items in the true mode page 3 keeps only index 0, page 2 spans 1 to 100 and
		// page 1 spans 101 to 200.
		assertEquals( 0, new Pager(201, 100, true).getPageEnd(3));
		assertEquals( 1, new Pager(201, 100, true).getPageOffset(2));
		assertEquals( 100, new Pager(201, 100, true).getPageEnd(2));
		assertEquals( 101, new Pager(201, 100, true).getPageOffset(1));
		assertEquals( 200, new Pager(201, 100, true).getPageEnd(1));
		
		
		
		/**
		 *	Tolerance mode
		 */
		
		assertEquals( 0, new Pager(1, 100, false).getPageOffset(1));
		// In the false mode page n starts at (n-1)*100 when it exists, as with 101 items, where
		// page 2 starts at 100; page 2 of 100 items gives 0.
		assertEquals( 0, new Pager(50, 100, false).getPageOffset(1));
		assertEquals( 0, new Pager(99, 100, false).getPageOffset(1));
		
		assertEquals( 0, new Pager(150, 100, false).getPageOffset(1));
		assertEquals( 100, new Pager(150, 100, false).getPageOffset(2));
		assertEquals( 0, new Pager(100, 100, false).getPageOffset(2));
		assertEquals( 100, new Pager(101, 100, false).getPageOffset(2));
		assertEquals( 0, new Pager(101, 100, false).getPageOffset(1));

		// End of offset (zero)
		assertEquals( 0, new Pager(1, 100, false).getPageEnd(1));
		assertEquals( 49, new Pager(50, 100, false).getPageEnd(1));
		assertEquals( 49, new Pager(50, 100, false).getPageEnd(2));

		// End of offset (non zero)
		assertEquals( 1, new Pager(1, 100, false, true).getPageEnd(1));
		assertEquals( 50, new Pager(50, 100, false, true).getPageEnd(1));
		assertEquals( 50, new Pager(50, 100, false, true).getPageEnd(2));

		// Testing last index returns
		assertEquals( 100, new Pager(150, 100, false).getPageOffset(2));
		assertEquals( 149, new Pager(150, 100, false).getPageEnd(2));
		
		// Testing tolerance
		
		assertEquals( 200, new Pager(201, 100, false).getPageOffset(3));
		// With 201 items page 3 holds only index 200, so its offset and end are equal; pages 1 and
		// 2 span 0 to 99 and 100 to 199.
		assertEquals( 200, new Pager(201, 100, false).getPageEnd(3));
		assertEquals( 100, new Pager(201, 100, false).getPageOffset(2));
		assertEquals( 199, new Pager(201, 100, false).getPageEnd(2));
		assertEquals( 0, new Pager(201, 100, false).getPageOffset(1));
		assertEquals( 99, new Pager(201, 100, false).getPageEnd(1));
	}
}
