/*
 * Checks that ReportFileName parses valid names into organization, domain, times and id, and that
 * an invalid name and null both throw InvalidInputException.
 */
package com.velronia.xeams.mtasts.report;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ReportFileNameTest {
   @Test
   public void testParseFileName() {
      String fileName = unnamed.h.k("");
      try {
         ReportFileName instance = new ReportFileName(fileName);
         Assert.assertEquals(unnamed.h.k(""), instance.getOrganization());
         Assert.assertEquals(unnamed.h.k(""), instance.getDomain());
         // Start seconds in the name come back multiplied by 1000.
         Assert.assertEquals(1688342400000l, instance.getStartTime());
         // The end is 86399000 ms after the start: one day minus one second.
         Assert.assertEquals(1688428799000l, instance.getEndTime());
         Assert.assertEquals(unnamed.h.k(""), instance.getReportId());
      } catch (InvalidInputException ex) {
         Assert.fail(ex.getMessage());
      }

      String fileName1 = unnamed.h.k("");
      try {
         ReportFileName instance = new ReportFileName(fileName1);
         Assert.assertEquals(unnamed.h.k(""), instance.getOrganization());
         Assert.assertEquals(unnamed.h.k(""), instance.getDomain());
         Assert.assertEquals(1688342400000l, instance.getStartTime());
         Assert.assertEquals(1688428799000l, instance.getEndTime());
         // Expects an empty report id, which parsing gives when the fifth token is absent.
         Assert.assertEquals("", instance.getReportId());
      } catch (InvalidInputException ex) {
         Assert.fail(ex.getMessage());
      }

      String fileName3 = unnamed.h.k("");
      try {
         ReportFileName instance = new ReportFileName(fileName3);
         // Reached only if the constructor does not throw; the expected exception lands in the
         // empty catch.
         Assert.fail(unnamed.h.k(""));
      } catch (InvalidInputException ex) {
      }

      fileName3 = null;
      try {
         ReportFileName instance = new ReportFileName(fileName3);
         // null fails the constructor's null and length check.
         Assert.fail(unnamed.h.k(""));
      } catch (InvalidInputException ex) {
      }
   }

   @After
   public void tearDown() throws Exception {
   }

   @Before
   public void setUp() throws Exception {
   }
}
