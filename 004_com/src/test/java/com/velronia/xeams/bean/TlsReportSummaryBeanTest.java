/*
 * Prints getSuccessfulStr for six success and failure combinations on one reused bean; it makes no
 * assertions, so the output has to be checked by reading it.
 */
package com.velronia.xeams.bean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TlsReportSummaryBeanTest {
   
   @Before
   public void setUp() throws Exception {
   }
   
   @After
   public void tearDown() throws Exception {
   }
   
   @Test
   public void testGetSuccessfulStr() {
     
      TlsReportSummaryBean s = new TlsReportSummaryBean();
      s.setTotalFailed(1);
      s.setTotalSuccessful(99);
      System.out.println(s.getSuccessfulStr());

      s.setTotalFailed(0);
      s.setTotalSuccessful(99);
      System.out.println(s.getSuccessfulStr());

      s.setTotalFailed(0);
      s.setTotalSuccessful(0);
      // Both totals zero takes the early return of a literal empty string.
      System.out.println(s.getSuccessfulStr());
      
      s.setTotalFailed(10);
      s.setTotalSuccessful(0);
      System.out.println(s.getSuccessfulStr());
      
      s.setTotalFailed(1);
      s.setTotalSuccessful(3);
      // 3 successful of 4 total gives 300 / 4 = 75 percent.
      System.out.println(s.getSuccessfulStr());
      
      s.setTotalFailed(1);
      s.setTotalSuccessful(2);
      // 2 successful of 3 total gives 200 / 3 = 66, showing that the percentage is truncated.
      System.out.println(s.getSuccessfulStr());
   }
}
