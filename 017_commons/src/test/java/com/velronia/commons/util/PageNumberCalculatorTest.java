package com.velronia.commons.util;

import junit.framework.TestCase;

public class PageNumberCalculatorTest extends TestCase {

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

	public void testGetTotalPages(){

		// Test values less than the number of records per page
		assertEquals(1, (new PageNumberCalculator(-1,100,true)).getTotalPages());
		assertEquals(1, (new PageNumberCalculator(3,100,true)).getTotalPages());
		// A total of zero takes the +1 branch, so an empty set still has one page.
		assertEquals(1, (new PageNumberCalculator(0,100,true)).getTotalPages());
		assertEquals(1, (new PageNumberCalculator(99,100,true)).getTotalPages());

		// Test value equal to the number of records per page
		assertEquals(1, (new PageNumberCalculator(100,100,true)).getTotalPages());

		// Test values more than the number of records per page
		assertEquals(2, (new PageNumberCalculator(103,100,true)).getTotalPages());

		// Test value when everything is set to -1
		assertEquals(1, (new PageNumberCalculator(-1,-1,true)).getTotalPages());

		// Test values less than the number of records per page - second type
		assertEquals(1, (new PageNumberCalculator(-1,100,false)).getTotalPages());
		assertEquals(1, (new PageNumberCalculator(3,100,false)).getTotalPages());
		assertEquals(1, (new PageNumberCalculator(0,100,false)).getTotalPages());
		assertEquals(1, (new PageNumberCalculator(99,100,false)).getTotalPages());

		// Test value equal to the number of records per page
		assertEquals(1, (new PageNumberCalculator(100,100,false)).getTotalPages());

		// Test values more than the number of records per page
		assertEquals(2, (new PageNumberCalculator(103,100,false)).getTotalPages());

		// Test value when everything is set to -1
		assertEquals(1, (new PageNumberCalculator(-1,-1,false)).getTotalPages());



	}

	public void testGetStartingIndexForPageNumber(){

		// ------------------------- test reverse index

		// Note: Default is 0 for first starting index
		
		assertEquals(0, (new PageNumberCalculator(1,100,true)).getStartingIndexForPageNumber(1));
		assertEquals(0, (new PageNumberCalculator(50,100,true)).getStartingIndexForPageNumber(1));
		assertEquals(0, (new PageNumberCalculator(99,100,true)).getStartingIndexForPageNumber(1));

		// Newest first: page 1 of 150 holds entries 50 through 149, since 150 % 100 leaves 50
		// entries on the oldest page.
		assertEquals(50, (new PageNumberCalculator(150,100,true)).getStartingIndexForPageNumber(1));

		// Page 2 is the oldest page and starts at 0.
		assertEquals(0, (new PageNumberCalculator(150,100,true)).getStartingIndexForPageNumber(2));

		// Page 2 lies past the only page, so actualPageNumber is 0 and the reverse routine returns
		// 1 even with zero-based indexes.
		assertEquals(1, (new PageNumberCalculator(100,100,true)).getStartingIndexForPageNumber(2));
		assertEquals(0, (new PageNumberCalculator(101,100,true)).getStartingIndexForPageNumber(2));

		// 2 * 100 - (100 - 1) = 101.
		assertEquals(1, (new PageNumberCalculator(101,100,true)).getStartingIndexForPageNumber(1));

		// Test ending index
		assertEquals(0, (new PageNumberCalculator(1,100,true)).getEndingPageIndex(1));
		assertEquals(49, (new PageNumberCalculator(50,100,true)).getEndingPageIndex(1));
		// getEndingPageIndex clamps page 2 back to page 1 here.
		assertEquals(49, (new PageNumberCalculator(50,100,true)).getEndingPageIndex(2));
		
		// Test first returned as 1 
		assertEquals(1, (new PageNumberCalculator(1,100,true, true)).getEndingPageIndex(1));
		// With one-based indexes, the newest entry's index equals the total.
		assertEquals(50, (new PageNumberCalculator(50,100,true, true)).getEndingPageIndex(1));
		assertEquals(50, (new PageNumberCalculator(50,100,true, true)).getEndingPageIndex(2));

		// --------------------------------- Reverse index for two pages
		assertEquals(0, (new PageNumberCalculator(150,100,true)).getStartingIndexForPageNumber(2));
		// Page 2 ends just before page 1's start at 50.
		assertEquals(49, (new PageNumberCalculator(150,100,true)).getEndingPageIndex(2));
		

		// ----------------------------------- Reverse index for three pages
		assertEquals(0, (new PageNumberCalculator(201,100,true)).getStartingIndexForPageNumber(3));
		// The oldest page of 201 holds only index 0, so it starts and ends there.
		assertEquals(0, (new PageNumberCalculator(201,100,true)).getEndingPageIndex(3));

		assertEquals(1, (new PageNumberCalculator(201,100,true)).getStartingIndexForPageNumber(2));
		assertEquals(100, (new PageNumberCalculator(201,100,true)).getEndingPageIndex(2));

		assertEquals(101, (new PageNumberCalculator(201,100,true)).getStartingIndexForPageNumber(1));
		// Page 1 has no newer page, so it ends at the last index.
		assertEquals(200, (new PageNumberCalculator(201,100,true)).getEndingPageIndex(1));


		// ------------------------- test forward index
		
		assertEquals(0, (new PageNumberCalculator(1,100,false)).getStartingIndexForPageNumber(1));
		assertEquals(0, (new PageNumberCalculator(50,100,false)).getStartingIndexForPageNumber(1));
		assertEquals(0, (new PageNumberCalculator(99,100,false)).getStartingIndexForPageNumber(1));

		assertEquals(0, (new PageNumberCalculator(150,100,false)).getStartingIndexForPageNumber(1));

		assertEquals(100, (new PageNumberCalculator(150,100,false)).getStartingIndexForPageNumber(2));

		// Unlike reverse mode, forward mode clamps page 2 to page 1 and returns 0.
		assertEquals(0, (new PageNumberCalculator(100,100,false)).getStartingIndexForPageNumber(2));
		assertEquals(100, (new PageNumberCalculator(101,100,false)).getStartingIndexForPageNumber(2));

		assertEquals(0, (new PageNumberCalculator(101,100,false)).getStartingIndexForPageNumber(1));

		// Test ending index
		assertEquals(0, (new PageNumberCalculator(1,100,false)).getEndingPageIndex(1));
		assertEquals(49, (new PageNumberCalculator(50,100,false)).getEndingPageIndex(1));
		assertEquals(49, (new PageNumberCalculator(50,100,false)).getEndingPageIndex(2));

		// Test first returned as 1 
		assertEquals(1, (new PageNumberCalculator(1,100,false, true)).getEndingPageIndex(1));
		assertEquals(50, (new PageNumberCalculator(50,100,false, true)).getEndingPageIndex(1));
		assertEquals(50, (new PageNumberCalculator(50,100,false, true)).getEndingPageIndex(2));

		
		// --------------------------------- Normal ascending index
		assertEquals(100, (new PageNumberCalculator(150,100,false)).getStartingIndexForPageNumber(2));
		// The short last page ends at totalEntries - 1.
		assertEquals(149, (new PageNumberCalculator(150,100,false)).getEndingPageIndex(2));
		

		// ----------------------------------- Normal index for three pages
		assertEquals(200, (new PageNumberCalculator(201,100,false)).getStartingIndexForPageNumber(3));
		// The third page holds only index 200.
		assertEquals(200, (new PageNumberCalculator(201,100,false)).getEndingPageIndex(3));

		assertEquals(100, (new PageNumberCalculator(201,100,false)).getStartingIndexForPageNumber(2));
		// 100 + 100 < 201, so the page ends at 199 rather than at the last index.
		assertEquals(199, (new PageNumberCalculator(201,100,false)).getEndingPageIndex(2));

		assertEquals(0, (new PageNumberCalculator(201,100,false)).getStartingIndexForPageNumber(1));
		assertEquals(99, (new PageNumberCalculator(201,100,false)).getEndingPageIndex(1));


	}




}
