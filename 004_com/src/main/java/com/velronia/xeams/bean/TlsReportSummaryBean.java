/*
 * Rolls a list of per-period TLS report beans into one summary. The list constructor adds up the
 * report, success and failure counts of every bean. It groups each failure detail row by its
 * description into a FailureSummaryHolder, which widens its first and last dates and collects the
 * reporting company names. The string getters turn the success and failure totals into display
 * text with a truncated percentage, and getSummariedFailureDetail flattens the grouped map into
 * rows indexed by the SI_ constants.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class TlsReportSummaryBean {

   /**
    * Running totals for one failure description. firstOccurrence starts at the creation time, so
    * any report with an earlier starting date replaces it. lastOccurrence starts at 0, so any
    * later ending date replaces it. The set keeps each company name once, however many reports
    * name it.
    */
   class FailureSummaryHolder {
      long lastOccurrence;
      long firstOccurrence = System.currentTimeMillis();
      int totalFailures;
      Set<String> companyNames = new HashSet<String>();
   }

   private int numReports;
   /**
    * Keyed by the description text from column 0 of each failure detail row; being a HashMap, the
    * key order seen by getSummariedFailureDetail is unspecified.
    */
   private Map<String, FailureSummaryHolder> failureSummaries = new HashMap<String, FailureSummaryHolder>();
   private int totalSuccessful;
   private int totalFailed;
   
   /**
    * Column positions in each String[5] row built by getSummariedFailureDetail.
    */
   public static final int SI_LAST_OCCURANCE = 2;
   public static final int SI_FIRST_OCCURANCE = 1;
   public static final int SI_ERROR_DESC = 0;
   public static final int SI_TOTAL_FAILURES = 3;
   public static final int SI_REPORTED_BY = 4;

   public int getNumReports() {
      return numReports;
   }

   public String getSuccessfulStr() {
      // The total is checked first so the percentage below never divides by zero; with no counts
      // at all the result is a literal empty string.
      int total = totalSuccessful+totalFailed;
      if (total == 0) {
         return "";
      }
      if (totalSuccessful == 0) {
         return StringDecoder.decode("");
      }
      if (totalFailed == 0) {
         return totalSuccessful + StringDecoder.decode("");
      }

      // Integer division truncates the percentage, so 2 successful of 3 gives 200 / 3 = 66. The
      // product is computed in int, so it stays exact only while totalSuccessful * 100 fits in an
      // int.
      return totalSuccessful + StringDecoder.decode("") + (totalSuccessful * 100 / total) + StringDecoder.decode("");
   }
   
   public TlsReportSummaryBean(){
      
   }

   /**
    * Mirrors getSuccessfulStr for failures. No counts gives an empty string, and the
    * all-successful and all-failed cases get fixed decoded text. Otherwise it gives the failure
    * count and a truncated percentage, so 1 failed of 4 gives 25.
    */
   public String getFailureStr() {
      int total = totalSuccessful+totalFailed;
      if (total == 0) return "";
      if (totalFailed == 0) return StringDecoder.decode("");
      if (totalSuccessful == 0) return totalFailed + StringDecoder.decode("");

      return totalFailed + StringDecoder.decode("") + (totalFailed * 100 / total) + StringDecoder.decode("");
   }

   public void setTotalSuccessful(int value) {
      this.totalSuccessful = value;
   }

   public void setTotalFailed(int value) {
      this.totalFailed = value;
   }

   public int getTotalFailed() {
      return totalFailed;
   }

   /**
    * Builds one row per distinct failure description, with dates formatted by TGlob and company
    * names joined into one string; a new list is built on each call, in HashMap order.
    */
   public List<String[]> getSummariedFailureDetail() {
      List<String[]> result = new ArrayList<String[]>();
      for (Iterator iterator = failureSummaries.keySet().iterator(); iterator.hasNext(); ) {
         String key = (String) iterator.next();
         FailureSummaryHolder nextFailureHolder = failureSummaries.get(key);
         
         String[] values = new String[5];
         values[SI_ERROR_DESC] = key;
         values[SI_FIRST_OCCURANCE] = TGlob.formatDate(nextFailureHolder.firstOccurrence);
         values[SI_LAST_OCCURANCE] = TGlob.formatDate(nextFailureHolder.lastOccurrence);
         values[SI_TOTAL_FAILURES] = nextFailureHolder.totalFailures + "";
         values[SI_REPORTED_BY] = TGlob.setToString(nextFailureHolder.companyNames, StringDecoder.decode(""));
         
         result.add(values);
      }
      return result;
   }

   public void setNumReports(int numReports) {
      this.numReports = numReports;
   }

   /**
    * Walks each report once, adding its counts to the totals and then grouping its failure rows,
    * read as description in column 0 and count in column 1. For example, two reports from one
    * company listing the same description with counts 2 and 3 leave one holder with totalFailures
    * 5, one company name, the earlier starting date and the later ending date.
    */
   public TlsReportSummaryBean(List<TlsReportBean> allTlsReportBeans) {
      for (Iterator iterator = allTlsReportBeans.iterator(); iterator.hasNext();) {
         TlsReportBean nextTlsReportBean = (TlsReportBean) iterator.next();
         
         numReports += nextTlsReportBean.getReportCount();
         totalSuccessful += nextTlsReportBean.getSuccessCount();
         totalFailed += nextTlsReportBean.getFailureCount();
         
         List<String[]> failureDetails = nextTlsReportBean.getFailureDetails();
         for (Iterator iterator1 = failureDetails.iterator(); iterator1.hasNext();) {
            String[] nextFailure = (String[]) iterator1.next();
            
            String failureDesc = nextFailure[0];
            if (TGlob.strToInt(nextFailure[1], 0) > 0 && failureDesc == null) continue;
            
            FailureSummaryHolder failureSummary = failureSummaries.get(failureDesc);
            if (failureSummary == null) {
               failureSummary = new FailureSummaryHolder();
               // A new holder starts at count zero, so the additions below give the right total
               // even for its first row.
               failureSummaries.put(failureDesc, failureSummary);
            }
            
            if (nextTlsReportBean.getStartingDate() < failureSummary.firstOccurrence) {
               failureSummary.firstOccurrence = nextTlsReportBean.getStartingDate();
            }
            if (failureSummary.lastOccurrence < nextTlsReportBean.getEndingDate()) {
               failureSummary.lastOccurrence = nextTlsReportBean.getEndingDate();
            }
            
            failureSummary.totalFailures += TGlob.strToInt(nextFailure[1], 0);
            failureSummary.companyNames.add(nextTlsReportBean.getCompanyName());
         }
      }
   }

   public int getTotalSuccessful() {
      return totalSuccessful;
   }
}
