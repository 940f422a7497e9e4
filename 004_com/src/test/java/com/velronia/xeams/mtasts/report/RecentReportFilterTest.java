/*
 * Lists one folder three times with RecentReportFilter: one domain must match several files,
 * another none, and no domain exactly seven. The counts depend on the folder holding files that
 * started within five days of the run.
 */
package com.velronia.xeams.mtasts.report;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RecentReportFilterTest {
   @Before
   public void setUp() throws Exception {
   }

   @After
   public void tearDown() throws Exception {
   }

   @Test
   public void testFilter() {
      File folder = new File(unnamed.h.k(""));
      File[] files = folder.listFiles(new RecentReportFilter(unnamed.h.k("")));
      Assert.assertTrue(files.length > 1);
      files = folder.listFiles(new RecentReportFilter(unnamed.h.k("")));
      Assert.assertTrue(files.length == 0);
      files = folder.listFiles(new RecentReportFilter());
      Assert.assertTrue(files.length == 7);
   }
}
