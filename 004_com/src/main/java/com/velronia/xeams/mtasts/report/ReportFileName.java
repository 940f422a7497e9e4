/*
 * Builds and parses the file names under which reports are stored, holding times in milliseconds
 * though names carry seconds. One constructor takes the parts and spans a single day; the other
 * splits a name and throws InvalidInputException when it is too short, has too few fields or lacks
 * positive times.
 */
package com.velronia.xeams.mtasts.report;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

/**
 * Name of a stored report file: organization, domain, start and end time in seconds
 * and an optional report id, separated by '!'.
 */
public class ReportFileName {
   private String domain;
   private String organization;
   private String reportId;
   private long startTime;
   private long endTime;

   public ReportFileName(String domain, String organization, String dateStr) {
      this.domain = domain;
      this.organization = organization;

      try {
         startTime = TGlob.dateStrToDate(dateStr).getTime();
      } catch (InvalidInputException ex) {
         // An unparseable date falls back to the value from TGlob.calculateMidnightTime instead of
         // failing.
         startTime = TGlob.calculateMidnightTime();
      }

      // last second of the same day
      this.endTime = startTime + 60 * 60 * 24 * 1000 - 1000;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public String getDomain() {
      return this.domain;
   }

   public String toFileName() {
      // Times are written in seconds and the current milliseconds are appended, so the name
      // changes from one millisecond to the next.
      return organization + unnamed.h.k("") + domain + unnamed.h.k("") + startTime / 1000 + unnamed.h.k("") + endTime / 1000
            + unnamed.h.k("") + System.currentTimeMillis() + unnamed.h.k("");
   }

   public String getReportId() {
      return this.reportId;
   }

   public ReportFileName(String fileName) throws InvalidInputException {
      // A null name or one shorter than 10 characters is rejected before any splitting.
      if (fileName != null && fileName.length() >= 10) {
         fileName = TGlob.stripFileNameWithoutExtension(fileName);
         TokenHolder t = new TokenHolder(fileName, '!', true);
         if (t.size() < 4) {
            throw new InvalidInputException(unnamed.h.k("") + fileName + unnamed.h.k(""));
         } else {
            this.organization = t.get(0);
            this.domain = t.get(1);
            // Tokens 2 and 3 are seconds and are multiplied by 1000; e.g. 1688342400 becomes
            // 1688342400000.
            this.startTime = t.getLong(2, 0) * 1000L;
            this.endTime = t.getLong(3, 0) * 1000L;
            // A fifth token is the report id; without it the id is "" here, whereas the parts
            // constructor leaves it null.
            this.reportId = t.size() >= 5 ? t.get(4) : "";
            if (this.startTime > 0 && this.endTime > 0) {
            } else {
               throw new InvalidInputException(unnamed.h.k("") + fileName);
            }
         }
      } else {
         throw new InvalidInputException(unnamed.h.k("") + fileName + unnamed.h.k(""));
      }
   }

   public long getEndTime() {
      return this.endTime;
   }

   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public void setReportId(String reportId) {
      this.reportId = reportId;
   }

   public void setOrganization(String organization) {
      this.organization = organization;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getStartTime() {
      return this.startTime;
   }

   public String getOrganization() {
      return this.organization;
   }
}
