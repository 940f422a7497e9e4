/*
 * Accepts report file names that parse and started within the last five days, optionally only for
 * one domain compared case-insensitively; names that fail to parse are rejected.
 */
package com.velronia.xeams.mtasts.report;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;
import java.io.FilenameFilter;

public class RecentReportFilter implements FilenameFilter {
   private String domain = null;

   @Override
   public boolean accept(File dir, String name) {
      try {
         ReportFileName reportFile = new ReportFileName(name);
         // skip reports that started five days ago or earlier
         if (reportFile.getStartTime() <= System.currentTimeMillis() - 432000000L) {
            return false;
         } else if (this.domain == null) {
            return true;
         } else {
            return !reportFile.getDomain().equalsIgnoreCase(this.domain) ? false : true;
         }
      } catch (InvalidInputException ex) {
         return false;
      }
   }

   public RecentReportFilter(String domain) {
      this.domain = domain;
   }

   /**
    * No domain set, so every recent report passes.
    */
   public RecentReportFilter() {
   }
}
