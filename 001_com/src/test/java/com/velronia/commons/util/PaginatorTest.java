/*
 * JUnit 3 tests of Paginator's page-bound arithmetic, built from an item count, a page size, a
 * direction flag and an optional fourth flag. Each assertion builds a fresh Paginator and checks
 * one start, end or count, so no state carries between checks. setUp and tearDown only delegate to
 * TestCase.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class PaginatorTest extends TestCase {

  /*
   * (non-Javadoc)
   * 
   * @see junit.framework.TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  /*
   * (non-Javadoc)
   * 
   * @see junit.framework.TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * With the flag true, page 1 holds the highest indices and the last page takes the remainder at
   * the low end. For example, 201 items at 100 per page give page 1 as 101 to 200, page 2 as 1 to
   * 100 and page 3 as 0 to 0.
   */
  public void testPagination() {

    // first to last
    assertEquals(0, (new Paginator(1, 100, true)).getPageStart(1));
    assertEquals(0, (new Paginator(50, 100, true)).getPageStart(1));
    assertEquals(0, (new Paginator(99, 100, true)).getPageStart(1));

    assertEquals(50, (new Paginator(150, 100, true)).getPageStart(1));
    assertEquals(0, (new Paginator(150, 100, true)).getPageStart(2));

    assertEquals(1, (new Paginator(100, 100, true)).getPageStart(2));
    assertEquals(0, (new Paginator(101, 100, true)).getPageStart(2));

    assertEquals(1, (new Paginator(101, 100, true)).getPageStart(1));

    assertEquals(0, (new Paginator(1, 100, true)).getPageEnd(1));
    assertEquals(49, (new Paginator(50, 100, true)).getPageEnd(1));
    // Asking for page 2 of a 50-item, one-page list gives the same end, 49, as page 1.
    assertEquals(49, (new Paginator(50, 100, true)).getPageEnd(2));

    // The fourth flag makes getPageEnd one higher: 50 items end at 50 instead of 49, and 1 item
    // ends at 1 instead of 0.
    assertEquals(1, (new Paginator(1, 100, true, true)).getPageEnd(1));
    assertEquals(50, (new Paginator(50, 100, true, true)).getPageEnd(1));
    assertEquals(50, (new Paginator(50, 100, true, true)).getPageEnd(2));

    assertEquals(0, (new Paginator(150, 100, true)).getPageStart(2));
    assertEquals(49, (new Paginator(150, 100, true)).getPageEnd(2));

    assertEquals(0, (new Paginator(201, 100, true)).getPageStart(3));
    assertEquals(0, (new Paginator(201, 100, true)).getPageEnd(3));

    assertEquals(1, (new Paginator(201, 100, true)).getPageStart(2));
    assertEquals(100, (new Paginator(201, 100, true)).getPageEnd(2));

    assertEquals(101, (new Paginator(201, 100, true)).getPageStart(1));
    assertEquals(200, (new Paginator(201, 100, true)).getPageEnd(1));

    // last to first
    assertEquals(0, (new Paginator(1, 100, false)).getPageStart(1));
    assertEquals(0, (new Paginator(50, 100, false)).getPageStart(1));
    assertEquals(0, (new Paginator(99, 100, false)).getPageStart(1));
    assertEquals(0, (new Paginator(150, 100, false)).getPageStart(1));

    assertEquals(100, (new Paginator(150, 100, false)).getPageStart(2));

    assertEquals(0, (new Paginator(100, 100, false)).getPageStart(2));
    assertEquals(100, (new Paginator(101, 100, false)).getPageStart(2));
    assertEquals(0, (new Paginator(101, 100, false)).getPageStart(1));

    assertEquals(0, (new Paginator(1, 100, false)).getPageEnd(1));
    assertEquals(49, (new Paginator(50, 100, false)).getPageEnd(1));
    assertEquals(49, (new Paginator(50, 100, false)).getPageEnd(2));

    assertEquals(1, (new Paginator(1, 100, false, true)).getPageEnd(1));
    assertEquals(50, (new Paginator(50, 100, false, true)).getPageEnd(1));
    assertEquals(50, (new Paginator(50, 100, false, true)).getPageEnd(2));

    assertEquals(100, (new Paginator(150, 100, false)).getPageStart(2));
    assertEquals(149, (new Paginator(150, 100, false)).getPageEnd(2));

    assertEquals(200, (new Paginator(201, 100, false)).getPageStart(3));
    assertEquals(200, (new Paginator(201, 100, false)).getPageEnd(3));

    assertEquals(100, (new Paginator(201, 100, false)).getPageStart(2));
    assertEquals(199, (new Paginator(201, 100, false)).getPageEnd(2));

    assertEquals(0, (new Paginator(201, 100, false)).getPageStart(1));
    assertEquals(99, (new Paginator(201, 100, false)).getPageEnd(1));

  }

  /**
   * Counts of zero or below still give one page, and a partial page adds a page. For example, 103
   * items at 100 per page give 2 pages, while exactly 100 items give 1.
   */
  public void testEdgeCases() {

    // We always have at least one page.
    assertEquals(1, (new Paginator(-1, 100, true)).getPageCount());

    assertEquals(1, (new Paginator(3, 100, true)).getPageCount());
    assertEquals(1, (new Paginator(0, 100, true)).getPageCount());
    assertEquals(1, (new Paginator(99, 100, true)).getPageCount());
    assertEquals(1, (new Paginator(100, 100, true)).getPageCount());
    assertEquals(2, (new Paginator(103, 100, true)).getPageCount());

    // A page size of -1 is accepted without an exception and still yields one page.
    assertEquals(1, (new Paginator(-1, -1, true)).getPageCount());

    assertEquals(1, (new Paginator(-1, 100, false)).getPageCount());

    assertEquals(1, (new Paginator(3, 100, false)).getPageCount());
    assertEquals(1, (new Paginator(0, 100, false)).getPageCount());
    assertEquals(1, (new Paginator(99, 100, false)).getPageCount());
    assertEquals(1, (new Paginator(100, 100, false)).getPageCount());
    // The direction flag does not change the page count: each pair of true and false cases expects
    // the same number.
    assertEquals(2, (new Paginator(103, 100, false)).getPageCount());

    assertEquals(1, (new Paginator(-1, -1, false)).getPageCount());
  }

}
